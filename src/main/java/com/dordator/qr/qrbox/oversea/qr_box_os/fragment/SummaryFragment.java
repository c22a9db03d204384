/*
 * Shows the signed-in user's campaign summary as a web page in a WebView. onCreateView starts
 * AsyncGetSummary and then configures mWebview. The task calls the SOAP method GetSummaryQRData
 * with the current user id on a worker thread and keeps the raw reply in its Result field. Back on
 * the main thread it parses that reply. A "Y" reply loads the first campaign's detail URL with an
 * encoded suffix, and other replies show a dialog. The task is started before mWebview is
 * assigned. This works because onPostExecute is posted to the main thread, so it can only run
 * after onCreateView has returned.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox;
import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Campaign_Summary;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Result;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SummaryFragment extends Fragment {

    /**
     * Log tag shared by this fragment and its inner task.
     */
    private String TAG = SummaryFragment.class.getSimpleName();
    /**
     * Assigned in onCreateView and read later by AsyncGetSummary.onPostExecute to load the summary
     * URL.
     */
    private WebView mWebview;

    /**
     * Takes no arguments and puts nothing in a Bundle, so every instance starts the same way.
     */
    public static SummaryFragment newInstance(){
        return new SummaryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View mView = inflater.inflate(R.layout.fragment_summary, container, false);

        // Any failure during setup is only logged, and the inflated view is still returned.
        try {
            // The result comes back through the main thread's queue, which this method is holding,
            // so mWebview below is set before onPostExecute uses it.
            new AsyncGetSummary().execute();
            mWebview = mView.findViewById(R.id.mWebview);
            // Clearing history and cache, including disk files because of the true argument, keeps
            // an earlier page from showing or being returned to.
            mWebview.clearHistory();
            mWebview.clearCache(true);
            WebSettings webSettings = mWebview.getSettings();
            webSettings.setJavaScriptEnabled(true);  // Enable javascript
            webSettings.setDomStorageEnabled(true);
            // Overview mode together with a wide viewport scales the page to fit the screen width.
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            // Pinch zoom stays available while the on-screen zoom buttons are hidden.
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setSupportZoom(true);
            webSettings.setDefaultTextEncodingName("utf-8");
        } catch (Exception ex) {
            Log.e(TAG, "onCreateView : " + ex.toString());
        }

        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }


    /**
     * Runs on the worker thread. Any Throwable is logged and "" is returned, and onPostExecute
     * treats "" as a failed call.
     */
    private String CallWebserviceSummary(){

        String sResult = "";
        // The namespace "QR_Code" and the method name must match the service's declaration.
        SoapObject mRequest = new SoapObject("QR_Code", "GetSummaryQRData");
        mRequest.addProperty("USERID", QRBox.getInstance().getUser().getUSERID());

        try {
            SoapSerializationEnvelope mEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Sets the envelope up for a .NET-style SOAP endpoint.
            mEnvelope.dotNet = true;
            mEnvelope.setOutputSoapObject(mRequest);

            HttpTransportSE mTransport = new HttpTransportSE(getString(R.string.soapUrl));
            // The SOAP action is the namespace, then a slash, then the method name.
            mTransport.call("QR_Code/GetSummaryQRData", mEnvelope);
            Object response = mEnvelope.getResponse();
            // Assumes a primitive reply. Any other response type throws here, and that is caught
            // below, so "" is returned.
            sResult = ((SoapPrimitive) response).toString();
            Log.d("from check sResult", sResult);

        } catch (Throwable x) {
            Log.e(TAG, "CallWebserviceSummary : " + x.toString());
        }

        return  sResult;
    }

    /**
     * Result is written in doInBackground and read in onPostExecute. AsyncTask orders these two
     * calls, so no locking is used.
     */
    private class AsyncGetSummary extends AsyncTask<Void, Void, Void>{

        private MaterialDialog mDialog;
        private String Result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset to "" so that an empty reply reads as failure.
            Result = "";
            // The spinner cannot be cancelled and stays up until the finally block in
            // onPostExecute.
            mDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.txt_dialog_waiting_head)
                    .content(R.string.txt_dialog_waiting_desc)
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {

                // An empty string means the SOAP call failed or returned nothing, which leads to
                // the error dialog at the bottom.
                if(!Result.equals("")) {
                    Object_Result mResult = Object_Result.ParseStringToObject(Result);

                    // "Y" loads the page, "N" shows the duplicate-scan dialog and "R" shows the
                    // error dialog. Any other code shows nothing.
                    if(mResult.Result.equals("Y")){
                        ArrayList<Object_Campaign_Summary> mData = Object_Campaign_Summary.ParseStringToArrayList(mResult.Detail);
                        // Only the first summary is used. An empty list leaves the WebView blank
                        // and shows no message.
                        if(mData.size() > 0){

                            Object_Campaign_Summary mObject = mData.get(0);

                            // The summary page is opened with "<user id>:<campaign id>" in Base64 appended to its URL
                            String mUserId = QRBox.getInstance().getUser().getUSERID() + ":" + mObject.CampaignID;
                            // For example, user "U1" and campaign 7 give "U1:7", which encodes to
                            // "VTE6Nw==". NO_WRAP keeps line breaks out of the URL.
                            String base64 = Base64.encodeToString(mUserId.getBytes("UTF-8"), Base64.NO_WRAP);
                            // The token is appended with no separator, so URLDetail must already
                            // end where the token belongs.
                            String mURL = mObject.URLDetail + base64;

                            mWebview.loadUrl(mURL);

                        }

                    }else{
                        //Alert result message.
                        if(mResult.Result.equals("N")){
                            // Reply code "N".
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.scan_dupplicate_popup_head)
                                    .content(R.string.scan_dupplicate_popup_desc)
                                    .positiveText(R.string.scan_dupplicate_popup_accept)
                                    .show();

                        }else if(mResult.Result.equals("R")){
                            // Reply code "R".
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.scan_error_popup_head)
                                    .content(R.string.scan_error_popup_desc)
                                    .positiveText(R.string.scan_error_popup_accept)
                                    .show();
                        }
                    }

                }else{
                    // Shown when the call produced no reply.
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.scan_error_popup_head)
                            .content(R.string.scan_error_popup_desc)
                            .positiveText(R.string.scan_error_popup_accept)
                            .show();
                }

            } catch (Exception ex) {
                // Parse errors and a null reply code end up here and are only logged, with no
                // dialog shown.
                Log.e(TAG, "onPostExecute : " + ex.toString());
            } finally {
                // The spinner is closed on every path, including after an exception.
                if (mDialog.isShowing())
                    mDialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The network call must stay off the main thread. The reply is stored for
            // onPostExecute rather than returned.
            Result = CallWebserviceSummary();
            return null;
        }
    }
}
