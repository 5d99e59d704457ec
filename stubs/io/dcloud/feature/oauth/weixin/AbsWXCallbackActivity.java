// Stand-in for the uni-app runtime's WeChat sign-in SDK class, which no registry serves.
// It only lets WXEntryActivity open and close; it holds no sign-in logic.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
