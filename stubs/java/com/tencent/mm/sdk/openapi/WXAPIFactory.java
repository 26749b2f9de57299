// Stand-in for the WeChat SDK (sign-in service, not rebuilt): there is no WeChat app here, so
// sendReq answers an authorisation request as the WeChat app would after the user agrees: it
// starts the app's <package>.wxapi.WXEntryActivity with an auth response carrying a new code.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {
    private static final String CODE_EXTRA = "wxapi_auth_code";
    private static final String STATE_EXTRA = "wxapi_auth_state";
    private static final String ERROR_EXTRA = "wxapi_err_code";

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return id != null && !id.isEmpty();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof SendAuth.Req)) {
                    return false;
                }
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(ERROR_EXTRA, BaseResp.ErrCode.ERR_OK);
                intent.putExtra(CODE_EXTRA, UUID.randomUUID().toString().replace("-", ""));
                intent.putExtra(STATE_EXTRA, ((SendAuth.Req) req).state);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra(CODE_EXTRA)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(ERROR_EXTRA, BaseResp.ErrCode.ERR_OK);
                resp.code = intent.getStringExtra(CODE_EXTRA);
                resp.state = intent.getStringExtra(STATE_EXTRA);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
