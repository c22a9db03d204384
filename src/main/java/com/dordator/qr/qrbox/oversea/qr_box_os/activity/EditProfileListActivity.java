/*
 * Edits one profile value or a small group of values passed in through intent extras, and hands
 * them back as mResult1..mResult5 extras with RESULT_OK. The intent action string decides which of
 * up to five label/field/clear-button rows and three spinners are shown. onCreate lays out the
 * rows for that action, and the save button in the custom action bar built by initTab runs
 * validData before packing the result. Under action "1120" a background task downloads the bank
 * list over SOAP, stores it through DatabaseManagement and fills the bank spinner. It then
 * reselects the saved payment method, whose spinner listener and AssignPaymentVal refill the rows
 * from the parsed payment list. The static IsUpdateBank flag tells the save and restore code
 * whether bank ids come from the downloaded list or are bare spinner positions.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.manager.DatabaseManagement;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Bank;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Payment;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Result;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_User;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Each branch compares getIntent().getAction() with strings such as "1114" or "1120", so callers
 * must set an action; the same action decides both the layout in onCreate and how the save button
 * builds its result.
 */
public class EditProfileListActivity extends AbstractActivity{

    /**
     * Log tag for every catch block below; failures in this screen are logged rather than shown,
     * except in the bank download.
     */
    private String TAG = EditProfileListActivity.class.getSimpleName();

    /**
     * Rows 1 to 5 are parallel: row N is layout_refN holding txt_refN as label, edittext_refN as
     * value and btn_del_refN as clear button, and the layout code mostly toggles a row's four
     * views together.
     */
    private TextView txt_ref1,txt_ref2,txt_ref3,txt_ref4,txt_ref5;
    private EditText edittext_ref1,edittext_ref2,edittext_ref3,edittext_ref4,edittext_ref5;
    private ImageButton btn_del_ref1,btn_del_ref2,btn_del_ref3,btn_del_ref4,btn_del_ref5;
    /**
     * sp_payment_method and sp_banktransfer are used only under action "1120" and sp_identity only
     * under "1114"; onCreate hides all three first.
     */
    private Spinner sp_banktransfer,sp_identity,sp_payment_method;

    private RelativeLayout layout_ref1,layout_ref2,layout_ref3,layout_ref4,layout_ref5;
    /**
     * Saved payment entries parsed from the mValue extra under action "1120"; stays null when that
     * extra is empty, which AssignPaymentVal and the download task treat as nothing to restore.
     */
    private ArrayList<Object_Payment> mListPayment;
    /**
     * Bank rows read back from DatabaseManagement after a successful download; an index into this
     * list is passed straight to sp_banktransfer.setSelection, so the code relies on it lining up
     * with the adapter built from GETBankNameTHList.
     */
    private ArrayList<Object_Bank> mBankList;
    /**
     * Static, so it is shared by every instance in the process and keeps its last value between
     * launches. It becomes true only after a download answered "Y" and the database returned at
     * least one bank, and false on "N" or "R". When true, bank ids map through mBankList; when
     * false, the bank spinner position is used as the id itself.
     */
    private static boolean IsUpdateBank = false;
    private static final String    EMAIL_REGEX   = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit_list);
        // One try covers the whole setup, so an exception at any step, for example from a missing
        // extra dereferenced below, stops the remaining setup and is only logged in the catch at
        // the end.
        try {
            initTab();
            // Without both mHeader and mValue the screen has nothing to edit, so it closes at once
            // with no result set.
            if(getIntent().hasExtra("mHeader") && getIntent().hasExtra("mValue")){
                // All five rows are bound for every action because the branches below and both
                // spinner listeners toggle them later.
                layout_ref1    =       findViewById(R.id.layout_ref1);
                txt_ref1    =   findViewById(R.id.txt_ref1);
                edittext_ref1   =   findViewById(R.id.edittext_ref1);
                btn_del_ref1    =   findViewById(R.id.btn_del_ref1);

                layout_ref2    =       findViewById(R.id.layout_ref2);
                txt_ref2    =   findViewById(R.id.txt_ref2);
                edittext_ref2   =   findViewById(R.id.edittext_ref2);
                btn_del_ref2    =   findViewById(R.id.btn_del_ref2);

                layout_ref3    =       findViewById(R.id.layout_ref3);
                txt_ref3    =   findViewById(R.id.txt_ref3);
                edittext_ref3   =   findViewById(R.id.edittext_ref3);
                btn_del_ref3    =   findViewById(R.id.btn_del_ref3);

                layout_ref4    =       findViewById(R.id.layout_ref4);
                txt_ref4    =   findViewById(R.id.txt_ref4);
                edittext_ref4   =   findViewById(R.id.edittext_ref4);
                btn_del_ref4    =   findViewById(R.id.btn_del_ref4);

                layout_ref5    =       findViewById(R.id.layout_ref5);
                txt_ref5    =   findViewById(R.id.txt_ref5);
                edittext_ref5   =   findViewById(R.id.edittext_ref5);
                btn_del_ref5    =   findViewById(R.id.btn_del_ref5);

                // Row 1 always gets the primary header, hint and value; later branches may hide
                // its field and clear button but keep its label as the heading.
                txt_ref1.setText(getIntent().getStringExtra("mHeader"));
                edittext_ref1.setHint(getIntent().getStringExtra("mHint"));
                edittext_ref1.setText(getIntent().getStringExtra("mValue"));

                sp_payment_method   =   findViewById(R.id.sp_payment_method);
                sp_banktransfer     =   findViewById(R.id.sp_banktransfer);
                sp_identity         =   findViewById(R.id.sp_identity);

                // All spinners start hidden; only the "1114" and "1120" branches reveal one.
                sp_payment_method.setVisibility(View.GONE);
                sp_banktransfer.setVisibility(View.GONE);
                sp_identity.setVisibility(View.GONE);



                // Action "1119" edits five values at once: each row N takes mHeaderN, mHintN and
                // mValueN and is made visible.
                if(getIntent().getAction().equals(String.valueOf(1119))){
                    txt_ref2.setText(getIntent().getStringExtra("mHeader2"));
                    edittext_ref2.setHint(getIntent().getStringExtra("mHint2"));
                    edittext_ref2.setText(getIntent().getStringExtra("mValue2"));

                    txt_ref3.setText(getIntent().getStringExtra("mHeader3"));
                    edittext_ref3.setHint(getIntent().getStringExtra("mHint3"));
                    edittext_ref3.setText(getIntent().getStringExtra("mValue3"));

                    txt_ref4.setText(getIntent().getStringExtra("mHeader4"));
                    edittext_ref4.setHint(getIntent().getStringExtra("mHint4"));
                    edittext_ref4.setText(getIntent().getStringExtra("mValue4"));

                    txt_ref5.setText(getIntent().getStringExtra("mHeader5"));
                    edittext_ref5.setHint(getIntent().getStringExtra("mHint5"));
                    edittext_ref5.setText(getIntent().getStringExtra("mValue5"));

                    layout_ref2.setVisibility(View.VISIBLE);
                    txt_ref2.setVisibility(View.VISIBLE);
                    edittext_ref2.setVisibility(View.VISIBLE);
                    btn_del_ref2.setVisibility(View.VISIBLE);

                    layout_ref3.setVisibility(View.VISIBLE);
                    txt_ref3.setVisibility(View.VISIBLE);
                    edittext_ref3.setVisibility(View.VISIBLE);
                    btn_del_ref3.setVisibility(View.VISIBLE);

                    layout_ref4.setVisibility(View.VISIBLE);
                    txt_ref4.setVisibility(View.VISIBLE);
                    edittext_ref4.setVisibility(View.VISIBLE);
                    btn_del_ref4.setVisibility(View.VISIBLE);

                    layout_ref5.setVisibility(View.VISIBLE);
                    txt_ref5.setVisibility(View.VISIBLE);
                    edittext_ref5.setVisibility(View.VISIBLE);
                    btn_del_ref5.setVisibility(View.VISIBLE);


                }else{

                    // Action "1114" replaces row 1's field with the identity spinner; row 2 then
                    // holds the number for the chosen type, capped at 13 characters by the length
                    // filter.
                    if(getIntent().getAction().equals(String.valueOf(1114))){
                        sp_identity.setVisibility(View.VISIBLE);
                        edittext_ref1.setVisibility(View.GONE);
                        btn_del_ref1.setVisibility(View.GONE);
                        layout_ref2.setVisibility(View.VISIBLE);
                        txt_ref2.setVisibility(View.VISIBLE);
                        edittext_ref2.setVisibility(View.VISIBLE);
                        btn_del_ref2.setVisibility(View.VISIBLE);
                        txt_ref2.setText("");
                        edittext_ref2.setText("");
                        edittext_ref2.setHint("");
                        edittext_ref2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
                        layout_ref3.setVisibility(View.GONE);
                        txt_ref3.setVisibility(View.GONE);
                        edittext_ref3.setVisibility(View.GONE);
                        btn_del_ref3.setVisibility(View.GONE);
                        layout_ref4.setVisibility(View.GONE);
                        txt_ref4.setVisibility(View.GONE);
                        edittext_ref4.setVisibility(View.GONE);
                        btn_del_ref4.setVisibility(View.GONE);
                        layout_ref5.setVisibility(View.GONE);
                        txt_ref5.setVisibility(View.GONE);
                        edittext_ref5.setVisibility(View.GONE);
                        btn_del_ref5.setVisibility(View.GONE);

                        // The listener is attached before setSelection so the position chosen from
                        // mValue by Object_User.ConvertREGID goes through onSpinnerSelect, which
                        // labels row 2 and may prefill it from mValue2.
                        sp_identity.setOnItemSelectedListener(onSpinnerSelect);
                        sp_identity.setSelection(Object_User.ConvertREGID(getIntent().getStringExtra("mValue")));
                    }else{

                        // Action "1120" edits payment methods: mValue carries a serialized list of
                        // saved payments, parsed only when non-empty, and all value rows start
                        // hidden until a payment method is picked.
                        if(getIntent().getAction().equals(String.valueOf(1120))){
                            if(!getIntent().getStringExtra("mValue").equals("")){

                                String StringListPayment    =   getIntent().getStringExtra("mValue");
                                Log.d(TAG,"StringListPayment :"+StringListPayment);
                                mListPayment    =    Object_Payment.ParseStringToArrayList(StringListPayment);
                            }
                            sp_payment_method.setVisibility(View.VISIBLE);
                            edittext_ref1.setVisibility(View.GONE);
                            btn_del_ref1.setVisibility(View.GONE);

                            layout_ref2.setVisibility(View.GONE);
                            txt_ref2.setVisibility(View.GONE);
                            edittext_ref2.setVisibility(View.GONE);
                            btn_del_ref2.setVisibility(View.GONE);

                            layout_ref3.setVisibility(View.GONE);
                            txt_ref3.setVisibility(View.GONE);
                            edittext_ref3.setVisibility(View.GONE);
                            btn_del_ref3.setVisibility(View.GONE);

                            layout_ref4.setVisibility(View.GONE);
                            txt_ref4.setVisibility(View.GONE);
                            edittext_ref4.setVisibility(View.GONE);
                            btn_del_ref4.setVisibility(View.GONE);

                            layout_ref5.setVisibility(View.GONE);
                            txt_ref5.setVisibility(View.GONE);
                            edittext_ref5.setVisibility(View.GONE);
                            btn_del_ref5.setVisibility(View.GONE);

                            // Rows 3 and 4 receive extras here while still hidden;
                            // onSpinnerPaymentSelect later overwrites these labels and values for
                            // whichever method gets selected.
                            txt_ref3.setText(getIntent().getStringExtra("mHeader3"));
                            edittext_ref3.setHint(getIntent().getStringExtra("mHint3"));
                            edittext_ref3.setText(getIntent().getStringExtra("mValue3"));

                            txt_ref4.setText(getIntent().getStringExtra("mHeader4"));
                            edittext_ref4.setHint(getIntent().getStringExtra("mHint4"));
                            edittext_ref4.setText(getIntent().getStringExtra("mValue4"));

                            // The listener is in place before the bank download starts, because
                            // the task's onPostExecute selects the saved method and relies on this
                            // listener to lay out its rows.
                            sp_payment_method.setOnItemSelectedListener(onSpinnerPaymentSelect);
                            new AsyncTaskGetBank().execute();


                        }else{
                            // Every remaining action edits a single value in row 1, so rows 2 to 5
                            // are hidden.
                            layout_ref2.setVisibility(View.GONE);
                            txt_ref2.setVisibility(View.GONE);
                            edittext_ref2.setVisibility(View.GONE);
                            btn_del_ref2.setVisibility(View.GONE);

                            layout_ref3.setVisibility(View.GONE);
                            txt_ref3.setVisibility(View.GONE);
                            edittext_ref3.setVisibility(View.GONE);
                            btn_del_ref3.setVisibility(View.GONE);

                            layout_ref4.setVisibility(View.GONE);
                            txt_ref4.setVisibility(View.GONE);
                            edittext_ref4.setVisibility(View.GONE);
                            btn_del_ref4.setVisibility(View.GONE);

                            layout_ref5.setVisibility(View.GONE);
                            txt_ref5.setVisibility(View.GONE);
                            edittext_ref5.setVisibility(View.GONE);
                            btn_del_ref5.setVisibility(View.GONE);

                            // Action "1116" restricts row 1 to digits; validData also requires it
                            // to be non-empty.
                            if(getIntent().getAction().equals(String.valueOf(1116))){
                                edittext_ref1.setInputType(InputType.TYPE_CLASS_NUMBER);
                            }else{

                                if(getIntent().getAction().equals(String.valueOf(1114))){
                                    InputFilter[] FilterArray = new InputFilter[1];
                                    FilterArray[0] = new InputFilter.LengthFilter(13);
                                    edittext_ref1.setFilters(FilterArray);
                                }
                            }
                        }


                    }



                }

            }else{
                finish();
            }
        }catch(Exception e){
            Log.e(TAG, "onCreate : "+e.toString());
        }
    }

    /**
     * Builds the custom action bar: the title comes from the mTitle extra, back closes without a
     * result, and save validates and returns the edited values. It assumes a support action bar
     * exists; any failure is logged and the rest of the bar setup is skipped.
     */
    protected void initTab() {
        try {
            ActionBar tab = getSupportActionBar();
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View actionBarView = inflater.inflate(R.layout.custom_actionbar, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT);
            tab.setCustomView(actionBarView, params);
            tab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View mCustomView = getLayoutInflater().inflate(R.layout.custom_actionbar, null);
            ((TextView)mCustomView.findViewById(R.id.txt_tab_name)).setText(getIntent().getStringExtra("mTitle"));
            mCustomView.findViewById(R.id.btnBackBar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            mCustomView.findViewById(R.id.btnSaveEdit).setVisibility(View.VISIBLE);
            mCustomView.findViewById(R.id.btnSaveEdit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When validData fails nothing is returned and the screen stays open; the
                    // failing field may show an error set by hasText or isValidEmail.
                    if(validData()){
                        Intent intent = new Intent();

                        // For action "1120" the result is one Object_Payment serialized with
                        // toString into mResult1. It is marked SetToPay "Y" and its DocType comes
                        // from the spinner position through Object_Payment.ConvertDocType.
                        if(getIntent().getAction().equals(String.valueOf(1120))){
                            Object_Payment	mUpdate	=	new Object_Payment();
                            mUpdate.SetToPay			=	"Y";
                            mUpdate.DocType				=	String.valueOf(Object_Payment.ConvertDocType(sp_payment_method.getSelectedItemPosition()));

                            // Position 9 reads the bank plus account name and number from rows 3
                            // and 4, position 1 reads rows 2 and 3, and position 2 only row 2; any
                            // other position sends just the type.
                            if(sp_payment_method.getSelectedItemPosition()==9){

                                String bankid 	=	"";
                                // With a downloaded list the bank id is found by matching the
                                // selected spinner text case-insensitively against BankNameTH in
                                // mBankList, and stays empty if nothing matches. Without it, the
                                // spinner position itself becomes the id, e.g. "4" for the fifth
                                // entry.
                                if(IsUpdateBank){

                                    for(int id = 0; id < mBankList.size(); id++){
                                        if(mBankList.get(id).BankNameTH.equalsIgnoreCase(sp_banktransfer.getSelectedItem().toString())){

                                            bankid	=	mBankList.get(id).BankID;
                                            break;
                                        }
                                    }

                                }else{
                                    bankid	=	String.valueOf(sp_banktransfer.getSelectedItemPosition());
                                }
                                mUpdate.BankID				=	bankid;
                                mUpdate.BankAccountName		=	edittext_ref3.getText().toString();
                                mUpdate.RefNumber			=	edittext_ref4.getText().toString();
                            }else{

                                if(sp_payment_method.getSelectedItemPosition()==1){
                                    mUpdate.BankAccountName		=	edittext_ref2.getText().toString();
                                    mUpdate.RefNumber			=	edittext_ref3.getText().toString();

                                }else{

                                    if(sp_payment_method.getSelectedItemPosition()==2){	//ทรูมันนี่
                                        mUpdate.RefNumber			=	edittext_ref2.getText().toString();
                                    }
                                }
                            }
                            intent.putExtra("mResult1",mUpdate.toString());
                        }else{

                            // Action "1114" returns the type code from Object_User.ConvertREGType
                            // for the spinner position in mResult1 and the number from row 2 in
                            // mResult2.
                            if(getIntent().getAction().equals(String.valueOf(1114))){
                                intent.putExtra("mResult1",Object_User.ConvertREGType(sp_identity.getSelectedItemPosition()));
                                intent.putExtra("mResult2",edittext_ref2.getText().toString());
                            }else{
                                // Every other action returns the text of all five rows; hidden
                                // rows still contribute whatever text they hold.
                                intent.putExtra("mResult1",edittext_ref1.getText().toString());
                                intent.putExtra("mResult2",edittext_ref2.getText().toString());
                                intent.putExtra("mResult3",edittext_ref3.getText().toString());
                                intent.putExtra("mResult4",edittext_ref4.getText().toString());
                                intent.putExtra("mResult5",edittext_ref5.getText().toString());
                            }
                        }
                        // The caller receives the mResultN extras only
                        // on this path; back navigation returns without them.
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                }
            });
            mCustomView.findViewById(R.id.btnBackBar).setVisibility(View.VISIBLE);
            tab.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT));
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            // The custom view's parent is cast to Toolbar and its content insets are zeroed so the
            // custom bar spans the full width.
            Toolbar parent = (Toolbar) mCustomView.getParent();
            parent.setContentInsetsAbsolute(0, 0);
        } catch(Exception e) {
            Log.e(TAG,e.toString());
        }
    }

    /**
     * Checks only the fields that the current action and spinner position show, returning false at
     * the first missing value. Actions without a branch, such as "1119", always pass, and any
     * exception yields false.
     */
    private boolean validData(){
        try{
            boolean Valid	=	false;
            if(getIntent().getAction().equals(String.valueOf(1115))){

                // Action "1115" requires row 1 to hold an address matching EMAIL_REGEX;
                // isValidEmail puts the error text on the field.
                if(!isValidEmail(edittext_ref1,EMAIL_REGEX,getString(R.string.edit_email_wrong),true)){
                    return Valid;
                }

            }else{

                if(getIntent().getAction().equals(String.valueOf(1116))){

                    if(!hasText(edittext_ref1)){
                        return Valid;
                    }
                }else{

                    if(getIntent().getAction().equals(String.valueOf(1114))){

                        // Positions 1 and 2 each need a number in row 2, while position 0 passes
                        // with no number.
                        if(sp_identity.getSelectedItemPosition()==1){	//	เลขที่เสียภาษี*
                            if(!hasText(edittext_ref2)){
                                return Valid;
                            }

                        }else{

                            if(sp_identity.getSelectedItemPosition()==2){
                                if(!hasText(edittext_ref2)){
                                    return Valid;
                                }
                            }
                        }

                    }else{

                        if(getIntent().getAction().equals(String.valueOf(1120))){

                            // Position 0 is the unselected placeholder and blocks saving, with no
                            // error shown anywhere.
                            if(sp_payment_method.getSelectedItemPosition() == 0){
                                //	Required dropdown list
                                return Valid;
                            }else{

                                if(sp_payment_method.getSelectedItemPosition() == 9){ //Banktransfer

                                    // These checks compare the raw text with "" without trimming,
                                    // so unlike hasText a field of spaces passes here, and no
                                    // error message is set.
                                    if(edittext_ref3.getText().toString().equals("") || edittext_ref4.getText().toString().equals("")){
                                        return Valid;
                                    }
                                }else{

                                    if(sp_payment_method.getSelectedItemPosition() == 1){

                                        if(edittext_ref2.getText().toString().equals("") || edittext_ref3.getText().toString().equals(""))
                                        {
                                            return Valid;
                                        }
                                    }else{

                                        if(sp_payment_method.getSelectedItemPosition() == 2){	//ทรูมันนี่

                                            if(edittext_ref2.getText().toString().equals("")){
                                                return Valid;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when no branch returned early.
            Valid	=	true;
            return Valid;
        }catch(Exception e){
            Log.e(TAG, e.toString());
        }
        return false;
    }

    /**
     * Clears any earlier error first, then trims: "  " becomes "" and gets the required-field
     * error, while " x " passes.
     */
    private boolean hasText(EditText editText) {

        String text = editText.getText().toString().trim();
        editText.setError(null);

        if (text.length() == 0) {
            editText.setError(getString(R.string.edit_require));
            return false;
        }
        return true;
    }

    /**
     * With required false the method returns true without checking anything. With required true it
     * runs hasText first, so an empty field shows the required message rather than WrongMsg, and a
     * non-empty text failing the pattern, such as "a@b", gets WrongMsg.
     */
    private boolean isValidEmail(EditText editText, String regex, String WrongMsg, boolean required) {
        String text = editText.getText().toString().trim();
        editText.setError(null);

        if (required && !hasText(editText)){
            return false;
        }
        // Pattern.matches needs the whole trimmed text to match, so surrounding spaces are ignored
        // but inner spaces fail.
        if (required && !Pattern.matches(regex, text)) {
            editText.setError(WrongMsg);
            return false;
        }
        return true;
    }


    /**
     * Clears the field of the row whose clear button was pressed, chosen by the view id; any other
     * id does nothing. Its public single-View signature is that of a click handler.
     */
    public void btn_delete_Clicked(View v){
        try{

            switch (v.getId()) {
                case R.id.btn_del_ref1:
                    edittext_ref1.setText("");
                    break;
                case R.id.btn_del_ref2:
                    edittext_ref2.setText("");
                    break;
                case R.id.btn_del_ref3:
                    edittext_ref3.setText("");
                    break;
                case R.id.btn_del_ref4:
                    edittext_ref4.setText("");
                    break;
                case R.id.btn_del_ref5:
                    edittext_ref5.setText("");
                    break;
                default:
                    break;
            }

        }catch(Exception e){
            Log.e(TAG, "btn_delete_Clicked :  "+e.toString());
        }
    }

    /**
     * Makes a blocking SOAP 1.1 call to GetBankList at the soapUrl string resource and returns the
     * reply as text, so it must run off the main thread, as doInBackground does. dotNet true makes
     * ksoap2 format the request for a .NET-style service.
     */
    protected String GetBankData(){
        String	mResult	=	"";
        String NAMESPACE			= "QR_Code";
        String METHOD_NAME			= "GetBankList";
        String URL					= getString(R.string.soapUrl);
        String SOAP_ACTION			= "QR_Code/GetBankList";
        SoapObject request			= new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("APPID",		"3");

        try {
            SoapSerializationEnvelope envelope	= new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet						= true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE ht	=	new HttpTransportSE(URL);
            ht.call(SOAP_ACTION, envelope);
            // The reply is expected as a single primitive; any other shape fails the cast and
            // lands in the catch.
            SoapPrimitive result = (SoapPrimitive)envelope.getResponse();
            mResult	=	result.toString();
        }catch (Exception e) {
            Log.e(TAG, "GetBankData : "+e.toString());
        }finally
        {
            // Returning from finally means the method always yields a string: the reply text on
            // success, "" on any failure, which onPostExecute treats as no data.
            return mResult;
        }
    }

    /**
     * Lays out rows 2 to 4 for the chosen payment method, clearing their texts first, then calls
     * AssignPaymentVal so saved values for that method refill them. Positions other than 0, 1, 2
     * and 9 leave the rows as they were.
     */
    AdapterView.OnItemSelectedListener onSpinnerPaymentSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                                   int position, long id) {
            // Position 0 hides and empties rows 2 to 4, so switching to another method starts from
            // empty rows.
            if(position == 0){

                layout_ref2.setVisibility(View.GONE);
                txt_ref2.setVisibility(View.GONE);
                txt_ref2.setText("");
                edittext_ref2.setVisibility(View.GONE);
                btn_del_ref2.setVisibility(View.GONE);
                edittext_ref2.setText("");

                layout_ref3.setVisibility(View.GONE);
                txt_ref3.setVisibility(View.GONE);
                edittext_ref3.setVisibility(View.GONE);
                btn_del_ref3.setVisibility(View.GONE);
                txt_ref3.setText("");
                edittext_ref3.setText("");

                layout_ref4.setVisibility(View.GONE);
                txt_ref4.setVisibility(View.GONE);
                edittext_ref4.setVisibility(View.GONE);
                btn_del_ref4.setVisibility(View.GONE);
                txt_ref4.setText("");
                edittext_ref4.setText("");

            }else{

                // Position 9 shows the bank spinner in place of row 2's field, keeps row 2's label
                // as a heading, and uses rows 3 and 4 for account name and account id; the save
                // button and validData read these same fields for this position.
                if(position == 9){
                    sp_banktransfer.setVisibility(View.VISIBLE);
                    edittext_ref2.setVisibility(View.GONE);
                    btn_del_ref2.setVisibility(View.GONE);
                    edittext_ref2.setText("");
                    edittext_ref2.setHint("");
                    txt_ref2.setVisibility(View.VISIBLE);
                    txt_ref2.setText(R.string.edit_txt_bank_head);

                    layout_ref2.setVisibility(View.VISIBLE);
                    layout_ref3.setVisibility(View.VISIBLE);
                    txt_ref3.setVisibility(View.VISIBLE);
                    edittext_ref3.setVisibility(View.VISIBLE);
                    btn_del_ref3.setVisibility(View.VISIBLE);
                    txt_ref3.setText(getString(R.string.register_hint_account_name));
                    edittext_ref3.setText("");
                    edittext_ref3.setHint(getString(R.string.register_hint_account_name));

                    layout_ref4.setVisibility(View.VISIBLE);
                    txt_ref4.setVisibility(View.VISIBLE);
                    edittext_ref4.setVisibility(View.VISIBLE);
                    btn_del_ref4.setVisibility(View.VISIBLE);
                    edittext_ref4.setText("");
                    txt_ref4.setText(getString(R.string.register_hint_account_id));
                    edittext_ref4.setHint(getString(R.string.register_hint_account_id));

                    // Called after the fields are cleared so only the saved entry for this method
                    // fills them; clearing afterwards would erase the restored values.
                    AssignPaymentVal();

                }else{

                    // Position 1 uses rows 2 and 3, labelled with the register_hint_line and
                    // register_hint_line_pay strings, and hides row 4 and the bank spinner.
                    if(position == 1){
                        sp_banktransfer.setVisibility(View.GONE);
                        layout_ref2.setVisibility(View.VISIBLE);
                        txt_ref2.setVisibility(View.VISIBLE);
                        edittext_ref2.setVisibility(View.VISIBLE);
                        btn_del_ref2.setVisibility(View.VISIBLE);
                        txt_ref2.setText(getString(R.string.register_hint_line));
                        edittext_ref2.setText("");
                        edittext_ref2.setHint(getString(R.string.register_hint_line));


                        layout_ref3.setVisibility(View.VISIBLE);
                        txt_ref3.setVisibility(View.VISIBLE);
                        edittext_ref3.setVisibility(View.VISIBLE);
                        btn_del_ref3.setVisibility(View.VISIBLE);
                        txt_ref3.setText(getString(R.string.register_hint_line_pay));
                        edittext_ref3.setText("");
                        edittext_ref3.setHint(getString(R.string.register_hint_line_pay));

                        layout_ref4.setVisibility(View.GONE);
                        txt_ref4.setVisibility(View.GONE);
                        edittext_ref4.setVisibility(View.GONE);
                        btn_del_ref4.setVisibility(View.GONE);
                        txt_ref4.setText("");
                        edittext_ref4.setText("");
                        edittext_ref4.setHint("");

                        AssignPaymentVal();

                    }else{

                        // Position 2 uses row 2 only; row 3 is emptied and its container hidden,
                        // matching the save path, which reads just row 2 here.
                        if(position == 2){
                            sp_banktransfer.setVisibility(View.GONE);
                            layout_ref2.setVisibility(View.VISIBLE);
                            edittext_ref2.setVisibility(View.VISIBLE);
                            btn_del_ref2.setVisibility(View.VISIBLE);
                            txt_ref2.setVisibility(View.VISIBLE);
                            txt_ref2.setText(getString(R.string.register_hint_true));
                            edittext_ref2.setText("");
                            edittext_ref2.setHint(getString(R.string.register_hint_true));

                            layout_ref3.setVisibility(View.GONE);
                            txt_ref3.setVisibility(View.VISIBLE);
                            edittext_ref3.setVisibility(View.VISIBLE);
                            btn_del_ref3.setVisibility(View.VISIBLE);
                            txt_ref3.setText("");
                            edittext_ref3.setText("");
                            edittext_ref3.setHint("");

                            layout_ref4.setVisibility(View.GONE);
                            txt_ref4.setVisibility(View.GONE);
                            edittext_ref4.setVisibility(View.GONE);
                            btn_del_ref4.setVisibility(View.GONE);
                            txt_ref4.setText("");
                            edittext_ref4.setText("");
                            edittext_ref4.setHint("");

                            AssignPaymentVal();
                        }
                    }
                }
            }
        }


        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * Fills the rows from mListPayment for the selected method: each entry's DocType is mapped to
     * a spinner position by Object_Payment.ConvertSpinnerVal, and entries whose position equals
     * the selection copy their fields. A later matching entry overwrites an earlier one, and
     * nothing happens with no parsed list or the placeholder selected.
     */
    protected void AssignPaymentVal(){
        try{
            if(mListPayment != null  && sp_payment_method.getSelectedItemPosition() != 0){

                    for(int indexP = 0 ; indexP < mListPayment.size(); indexP++){
                        int PaymentVal	=	Object_Payment.ConvertSpinnerVal(mListPayment.get(indexP).DocType);
                        if(sp_payment_method.getSelectedItemPosition() == PaymentVal){
                            sp_payment_method.setSelection(PaymentVal);
                            if(sp_payment_method.getSelectedItemPosition() == 9){ //Banktransfer

                                String bankid 	=	mListPayment.get(indexP).BankID;
                                // With a downloaded list the bank spinner moves to the mBankList
                                // index whose BankID equals the saved one. Otherwise the saved
                                // BankID is parsed as a spinner position, so "2" selects the third
                                // entry, and a non-numeric id throws and is logged by the catch.
                                if(IsUpdateBank){

                                    for(int id = 0; id < mBankList.size(); id++){
                                        if(mBankList.get(id).BankID.equals(bankid)){
                                            sp_banktransfer.setSelection(id);
                                        }
                                    }

                                }else{
                                    sp_banktransfer.setSelection(Integer.valueOf(bankid));
                                }
                                // For position 9 the account name goes to row 3 and the number to
                                // row 4, the same rows the save button reads; position 1 uses rows
                                // 2 and 3, and position 2 puts the number in row 2.
                                edittext_ref3.setText(mListPayment.get(indexP).BankAccountName);
                                edittext_ref4.setText(mListPayment.get(indexP).RefNumber);
                            }else{

                                if(sp_payment_method.getSelectedItemPosition() == 1){
                                    edittext_ref2.setText(mListPayment.get(indexP).BankAccountName);
                                    edittext_ref3.setText(mListPayment.get(indexP).RefNumber);
                                }else{

                                    if(sp_payment_method.getSelectedItemPosition() == 2){ //ทรูมันนี่
                                        edittext_ref2.setText(mListPayment.get(indexP).RefNumber);
                                    }
                                }
                            }
                        }
                    }
            }
        }catch(Exception e){
            Log.e(TAG,"AssignPaymentVal : "+e.toString());
        }
    }

    /**
     * Sets up row 2 for the identity type: position 0 hides it, while positions 1 and 2 give it
     * their own label and hint. The stored number in mValue2 is restored only when mValue names
     * the same type, "TAX" for position 1 or "PID" for position 2, so switching types starts with
     * an empty field.
     */
    AdapterView.OnItemSelectedListener onSpinnerSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                                   int position, long id) {
            if(position == 0){

                layout_ref2.setVisibility(View.GONE);
                txt_ref2.setVisibility(View.GONE);
                edittext_ref2.setVisibility(View.GONE);
                btn_del_ref2.setVisibility(View.GONE);
                txt_ref2.setText("");
                edittext_ref2.setText("");
                edittext_ref2.setHint("");

            }else{

                if(position == 1){
                    layout_ref2.setVisibility(View.VISIBLE);
                    txt_ref2.setVisibility(View.VISIBLE);
                    edittext_ref2.setVisibility(View.VISIBLE);
                    btn_del_ref2.setVisibility(View.VISIBLE);
                    txt_ref2.setText(R.string.edit_text_juristic_head);
                    edittext_ref2.setText("");
                    edittext_ref2.setHint(R.string.edit_text_juristic_hint);
                    // The clear button is shown with the row and then hidden again, so position 1
                    // ends without it.
                    btn_del_ref2.setVisibility(View.GONE);

                    if(getIntent().getStringExtra("mValue").equals("TAX")){
                        edittext_ref2.setText(getIntent().getStringExtra("mValue2"));
                    }
                }else{

                    if(position == 2){
                        layout_ref2.setVisibility(View.VISIBLE);
                        txt_ref2.setVisibility(View.VISIBLE);
                        edittext_ref2.setVisibility(View.VISIBLE);
                        btn_del_ref2.setVisibility(View.VISIBLE);
                        txt_ref2.setText(R.string.edit_text_pid_head);
                        edittext_ref2.setText("");
                        edittext_ref2.setHint(R.string.edit_text_pid_hint);

                        if(getIntent().getStringExtra("mValue").equals("PID")){
                            edittext_ref2.setText(getIntent().getStringExtra("mValue2"));
                        }
                    }
                }
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };


    /**
     * Downloads the bank list behind a non-cancelable progress dialog and, on success, refreshes
     * the stored bank table and the bank spinner. Whatever the outcome, it then restores the saved
     * payment selection.
     */
    private class AsyncTaskGetBank extends AsyncTask<Void, Void, Void> {
        private MaterialDialog mDialog;
        private String Result;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset to "" so onPostExecute can tell a failed call from a reply.
            this.Result	 =	"";
            mDialog = new MaterialDialog.Builder(EditProfileListActivity.this)
                    .title(R.string.txt_dialog_waiting_head)
                    .content(R.string.txt_dialog_waiting_desc)
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{

                // An empty Result from a failed call skips parsing; the dialog is still closed and
                // the selection restored in finally.
                if(!Result.equals("")){
                    Object_Result	m	=	Object_Result.ParseStringToObject(Result);
                    // "Y" with a non-empty Detail list replaces the stored banks: the table is
                    // reset, each bank is inserted, and mBankList is reloaded from the database.
                    // IsUpdateBank turns true only when that reload returns rows.
                    if(m.Result.equals("Y")){

                        if(mDialog.isShowing()){
                            mDialog.dismiss();
                        }
                        ArrayList<Object_Bank>	list	=	Object_Bank.ParseStringToArrayList(m.Detail);
                        if(list.size() > 0){
                            DatabaseManagement DBM		=	new DatabaseManagement();
                            DBM.ResetBankData();
                            for(int ii = 0; ii < list.size(); ii++){
                                DBM.InsertBank(list.get(ii));
                            }
                            mBankList			=	new ArrayList<Object_Bank>();
                            mBankList			=	DBM.GETBankList();
                            if(mBankList.size() > 0){

                                ArrayAdapter<String>	s	=	new ArrayAdapter<String>(EditProfileListActivity.this, 		android.R.layout.simple_spinner_dropdown_item,
                                        DBM.GETBankNameTHList());
                                sp_banktransfer.setAdapter(s);
                                IsUpdateBank	=	true;
                            }
                        }

                    }else{

                        // "N" and "R" clear IsUpdateBank so bank ids fall back to spinner
                        // positions; any other code leaves the flag as it was.
                        if(m.Result.equals("N")){
                            IsUpdateBank	=	false;
                            if(mDialog.isShowing()){
                                mDialog.dismiss();
                            }
                        }else{
                            if(m.Result.equals("R")){
                                IsUpdateBank	=	false;
                                if(mDialog.isShowing()){
                                    mDialog.dismiss();
                                }
                            }
                        }
                    }
                }
            }catch(Exception e){
                Log.e(TAG, "AsyncTaskGetBank :"+e.toString());
                if(mDialog.isShowing()){
                    mDialog.dismiss();
                }
                // Parsing or storage errors show an error dialog; the finally block still runs
                // afterwards.
                new MaterialDialog.Builder(EditProfileListActivity.this)
                        .title(R.string.register_text_error_head)
                        .content(R.string.register_text_error_desc)
                        .positiveText(R.string.register_text_error_ok)
                        .show();
            }finally{
                // Dismissed here as well because some paths, such as an empty Result or an unknown
                // code, never close it earlier.
                if(mDialog.isShowing()){
                    mDialog.dismiss();
                }

                // Runs after success or failure. The entry marked SetToPay "Y" is turned into a
                // spinner position, say 9 for bank transfer, and selected so
                // onSpinnerPaymentSelect lays out its rows. Its saved fields are then copied in as
                // in AssignPaymentVal, and if several entries are marked the last one wins.
                if(mListPayment != null){
                    for(int indexP = 0 ; indexP < mListPayment.size(); indexP++){
                        if(mListPayment.get(indexP).SetToPay.equals("Y")){
                            int PaymentVal	=	Object_Payment.ConvertSpinnerVal(mListPayment.get(indexP).DocType);
                            sp_payment_method.setSelection(PaymentVal);
                            if(PaymentVal		==	9){	//	Banktransfer

                                String bankid 	=	mListPayment.get(indexP).BankID;
                                if(IsUpdateBank){

                                    for(int id = 0; id < mBankList.size(); id++){
                                        if(mBankList.get(id).BankID.equals(bankid)){
                                            sp_banktransfer.setSelection(id);
                                        }
                                    }

                                }else{
                                    sp_banktransfer.setSelection(Integer.valueOf(bankid));
                                }
                                edittext_ref3.setText(mListPayment.get(indexP).BankAccountName);
                                edittext_ref4.setText(mListPayment.get(indexP).RefNumber);
                            }else{
                                if(PaymentVal		==	1){
                                    edittext_ref2.setText(mListPayment.get(indexP).BankAccountName);
                                    edittext_ref3.setText(mListPayment.get(indexP).RefNumber);

                                }else{
                                    if(PaymentVal		==	2){ //	ทรูมันนี่
                                        edittext_ref2.setText(mListPayment.get(indexP).RefNumber);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread and only stores the reply text; all view and database work
            // happens in onPostExecute on the main thread.
            Result	=	GetBankData();
            return null;
        }
    }

}
