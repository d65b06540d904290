/*
 * Sets up the OpenVPN service's notification. The message and title come from string resources,
 * and the icon comes from a drawable. VipRajaBossActivity is the activity used for its pending
 * intent.
 */
package com.pridatra.ae;

import com.app.BaseFragmentActivity;
import com.app.core.OpenVpnService;

public class VipRajaBossService extends OpenVpnService {

    @Override
    protected CharSequence getNotificationMessage() {
        return getString(R.string.notification_msg);
    }

    @Override
    protected CharSequence getNotificationTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected Class<? extends BaseFragmentActivity> getPendingIntentActivity() {
        return VipRajaBossActivity.class;
    }

    @Override
    protected int getNotificationIcon() {
        return R.drawable.rajabossking;
    }
}
