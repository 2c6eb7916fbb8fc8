/*
 * Maps a menu entry's "Action" value to the page fragment shown for a customer, and later forwards
 * tab selection to that same fragment type. createPage builds the fragment from the customer node.
 * For "Web" it instead uses a configured domain and a URL carrying the employee and city. It then
 * either passes saved page data on or clears it. setPageSelected must receive a fragment that
 * createPage made for the same action, since it casts by action.
 */
package com.cyrotor.cces.mobile.coustom;

import com.cyrotor.cces.App;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.notmix.MainNewHome_WebFragment;

import java.net.URLEncoder;

public class PageFactory {

    public static MobileBaseFragment createPage(MobileBaseFragment parent, DataNode customerData, DataNode data, boolean includePage) {
        MobileBaseFragment f = null;
        String action = data.getRawValue("Action");
        // Switching on a String throws NullPointerException when "Action" is null. An unknown
        // action leaves f null, which is still returned after the page-data step.
        switch (action) {
            case "CustomerInfo":
                f = CustomerInfoFragment.newInstance(customerData, action);
                break;

            case "CustomerTrace":
                f = ReferralDetailFragment.newInstance(customerData.getRawValue("CustomerID"), customerData.getRawValue("CustomerCode"), action);
                break;

            case "CustomerFollow":
                f = CustomerFollowFragment.newInstance(customerData.getRawValue("CustomerID"), customerData.getRawValue("CustomerCode"), action);
                break;

            case "CustomerReferral":
                f = CustomerReferralFragment.newInstance(customerData.getRawValue("CustomerID"), customerData.getRawValue("CustomerCode"), action);
                break;

            case "CustomerTransaction":
                f = CustomerDealFragment.newInstance(customerData.getRawValue("CustomerID"), customerData.getRawValue("CustomerCode"), action);
                break;

            case "Web": {
                String domain = PreferenceScope.System.getString(parent.context, "WebDomainName");

                String url = data.getRawValue("MenuUrl");
                String userInfo = "";

                // Both values are URL-encoded as UTF-8 and appended beginning with "&". If either
                // encode call throws, for instance on a null city name, the trace is printed and
                // userInfo stays empty, so the page opens with the bare MenuUrl.
                try {
                    userInfo = "&EmpID=" + URLEncoder.encode(App.empID, "UTF-8") + "&CityName=" + URLEncoder.encode(App.loginInfo.getRawValue("TrueCityName"), "UTF-8");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                f = MainNewHome_WebFragment.newInstance(parent, url + userInfo, domain);
                ((MainNewHome_WebFragment)f).setHasNestedScrollView(true);
                break;
            }
        }

        // hand the saved page data to the new page, or drop it
        if (includePage) {
            // The saved node is looked up under the action key and is attached only when a
            // fragment was made.
            DataNode pageData = parent.getMyData().getItem(action);
            if (f != null) {
                f.getMyData().setExtra(pageData);
            }
        }
        else {
            // Without includePage, the parent's entry for this action is set to null so no stale
            // page data remains.
            parent.getMyData().putData(action, (DataNode) null);
        }

        return f;
    }

    public static void setPageSelected(MobileBaseFragment f, DataNode data, boolean selected) {
        String action = data.getRawValue("Action");
        // Each page type exposes its own visibility method. A fragment of a different type causes
        // a ClassCastException, and an unknown action is ignored.
        switch (action) {
            case "CustomerInfo":
                ((CustomerInfoFragment) f).onVisibleChanged(selected);
                break;

            case "CustomerTrace":
                ((ReferralDetailFragment) f).onVisibleChanged(selected);
                break;

            case "CustomerFollow":
                ((CustomerFollowFragment) f).onVisibleChanged(selected);
                break;

            case "CustomerReferral":
                ((CustomerReferralFragment) f).handleVisibility(selected);
                break;

            case "CustomerTransaction":
                ((CustomerDealFragment) f).onVisibilityChanged(selected);
                break;

            case "Web":
                ((MainNewHome_WebFragment) f).tabOnClick(selected);
                break;
        }
    }
}
