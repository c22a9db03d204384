/*
 * Keeps a scanning app's data in a local SQLite database named QR_DB: one user profile, the
 * scanned QR codes, a monthly table, a payment list and a bank list. Scans come either from the
 * device through InsertQR, flagged SyncStatus and IsServerData 'N', or from a server through
 * InsertServerQR, flagged 'Y' and 'Y'. GetSendQR picks the local 'N'/'N' rows waiting to be sent,
 * and UpdateSID or UpdateQRFromServer later store the server's SID and a new SyncStatus on the
 * same CustomerID and QRCode pair. Payment and Bank are cleared by their Reset methods and then
 * refilled row by row. Every method opens the helper's database and closes it again before
 * returning.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dordator.qr.qrbox.oversea.qr_box_os.MyContext;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Bank;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_Payment;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_QR;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_QR_Summary;
import com.dordator.qr.qrbox.oversea.qr_box_os.model.Object_User;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Each public method is a self-contained unit of work: it fetches the database from the helper,
 * runs its SQL, closes the database and returns. No state is carried between calls, so methods can
 * be called in any order. The tables come into being on first use, when SQLiteOpenHelper finds no
 * QR_DB file and calls onCreate.
 */
public class DatabaseManagement extends SQLiteOpenHelper {

    /**
     * Handed to SQLiteOpenHelper; onUpgrade runs only when this number is raised above the version
     * stored in an existing database file.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "QR_DB";
    /**
     * Log tag used for every Log call in this class; it resolves to "DatabaseManagement".
     */
    String TAG = DatabaseManagement.class.getSimpleName();

    /**
     * The SQL strings in this class spell the table names out literally, and only the update, drop
     * and log calls use these constants, so renaming a table means changing both the constant and
     * the SQL text.
     */
    public static final String TABLE_QR = "ScanQR";
    public static final String TABLE_User = "UserProfile";
    public static final String TABLE_MONTH = "Monthly";
    public static final String TABLE_PAYMENT = "Payment";
    public static final String TABLE_BANK = "Bank";

    /**
     * Takes its Context from the MyContext singleton, so that singleton must already hold a
     * context before the first instance is built. The file is not opened here; SQLiteOpenHelper
     * opens it on the first getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseManagement() {
        super(MyContext.getInstance().getContext(), DB_NAME, null, DB_VERSION);
    }


    /**
     * Called by SQLiteOpenHelper only once, when the database file does not yet exist, and it runs
     * inside that open call. IF NOT EXISTS lets the same statements be reused by the Drop and
     * Reset methods below.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // PROFILE_PICTURE has no declared type, which SQLite accepts; such a column gets no type
        // affinity and keeps each value in the form it was stored.
        String isSQL_Table = " CREATE TABLE IF NOT EXISTS UserProfile ( "
                + " RID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + " USERID " + " TEXT, "
                + " USERNAME" + " TEXT, "
                + " FIRSTNAME" + " TEXT, "
                + " LASTNAME" + " TEXT, "
                + " SHOPNAME" + " TEXT, "
                + " MOBILE_NO" + " TEXT, "
                + " EMAIL" + " TEXT, "
                + " POSTCODE" + " TEXT, "
                + " REG_TYPE" + " TEXT, "
                + " REG_ID" + " TEXT, "
                + " ADDRESS" + " TEXT, "
                + " DISTRICT" + " TEXT, "
                + " CITY" + " TEXT, "
                + " STATE" + " TEXT, "
                + " PROFILE_PICTURE "
                + "  ); ";
        db.execSQL(isSQL_Table);
        Log.d(TAG, "Created [" + TABLE_User + "]");

        //SyncStatus [N=Not Send, Y=Already Sent]
        isSQL_Table = " CREATE TABLE IF NOT EXISTS ScanQR ( "
                + " RID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + " SID TEXT, "
                + " CustomerID " + " TEXT(20), "
                + " QRCode" + " TEXT(20), "
                + " QRType" + " TEXT(1), "
                + " Lat" + " TEXT(20), "
                + " Long" + " TEXT(20), "
                + " ScanDate" + " DATETIME, "
                + " IsServerData" + " TEXT(1), "
                + " SyncStatus" + " TEXT(1), "
                + " UNIQUE(CustomerID, QRCode) "
                + "  ); ";
        // UNIQUE(CustomerID, QRCode) lets one customer hold a given code only once, and it is what
        // makes the INSERT OR IGNORE in InsertQR and InsertServerQR skip repeats. SQLite does not
        // enforce length limits such as TEXT(20), so longer values are still stored.
        db.execSQL(isSQL_Table);
        Log.d(TAG, "Created [" + TABLE_QR + "]");

        // Created here but not read or written by any method in this class; UNIQUE(MONTH, YEAR)
        // keeps each month and year pair to one row.
        isSQL_Table = " CREATE TABLE IF NOT EXISTS Monthly ( "
                + " RID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + " MonthDisplay" + " TEXT, "
                + " MONTH " + " TEXT, "
                + " YEAR" + " TEXT, "
                + " UNIQUE(MONTH, YEAR) "
                + "  ); ";
        db.execSQL(isSQL_Table);
        Log.d(TAG, "Created [" + TABLE_MONTH + "]");

        //DocumentID, DocType, RefNumber, BankID, BankAccountName, SetToPay
        isSQL_Table = " CREATE TABLE IF NOT EXISTS Payment ( "
                + " RID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + " DocumentID" + " TEXT, "
                + " DocType " + " TEXT, "
                + " RefNumber" + " TEXT, "
                + " BankID" + " TEXT, "
                + " BankAccountName" + " TEXT, "
                + " SetToPay" + " TEXT "
                + "  ); ";
        db.execSQL(isSQL_Table);
        Log.d(TAG, "Created [" + TABLE_PAYMENT + "]");

        // Bank has no primary key or UNIQUE constraint, so inserting the same BankID twice yields
        // two rows; this definition includes CountryID, which ResetBankData's definition does not.
        isSQL_Table = " CREATE TABLE IF NOT EXISTS Bank ( "
                + " BankID" + " TEXT, "
                + " BankNameTH " + " TEXT, "
                + " BankNameEN" + " TEXT, "
                + " CountryID" + " TEXT "
                + "  ); ";
        db.execSQL(isSQL_Table);
        Log.d(TAG, "Created [" + TABLE_BANK + "]");
    }

    /**
     * Returns the newest profile row, the one with the highest RID, because InsertUserToDevice
     * appends a row each time rather than replacing one. An empty table gives a fresh Object_User
     * with its fields left at their defaults, and an error gives the same, so callers never
     * receive null here.
     */
    public Object_User GetCurrentUser() {
        Object_User user = new Object_User();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // The column order in this SELECT, not the order in the table, fixes the cursor
            // indexes below: REG_TYPE and REG_ID come back as 13 and 14 even though the table
            // declares them before ADDRESS.
            String selectquery = " SELECT USERID, USERNAME, FIRSTNAME, LASTNAME, SHOPNAME, MOBILE_NO, EMAIL, POSTCODE, ADDRESS, DISTRICT, CITY, STATE, PROFILE_PICTURE, REG_TYPE, REG_ID "
                    + " FROM UserProfile ORDER BY RID DESC LIMIT 1 ";

            Cursor cursor = db.rawQuery(selectquery, null);
            cursor.moveToFirst();
            // moveToFirst on an empty cursor just returns false; the count check keeps getString
            // from being called when no row exists.
            if (cursor.getCount() > 0) {

                user.USERID = cursor.getString(0);
                user.USERNAME = cursor.getString(1);
                user.FIRSTNAME = cursor.getString(2);
                user.LASTNAME = cursor.getString(3);
                user.SHOPNAME = cursor.getString(4);
                user.MOBILE_NO = cursor.getString(5);
                user.EMAIL = cursor.getString(6);
                user.POSTCODE = cursor.getString(7);
                user.ADDRESS = cursor.getString(8);
                user.DISTRICT = cursor.getString(9);
                user.CITY = cursor.getString(10);
                user.STATE = cursor.getString(11);
                user.PROFILE_PICTURE = cursor.getString(12);
                user.REG_TYPE = cursor.getString(13);
                user.REG_ID = cursor.getString(14);
            }

            cursor.close();
            db.close();
            return user;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "GetCurrentUser :" + e.toString());
            // The cursor opened in the try block is not reached from here; the caller gets an
            // empty user, exactly as for an empty table.
            return new Object_User();
        }
    }

    /**
     * Lists every scan stored for one CustomerID, newest ScanDate first, whether it came from the
     * device or from the server. The caller gets an empty list when there are no rows and null
     * when the query throws, so both cases have to be handled.
     */
    public ArrayList<Object_QR> GetQR(String UserID) {
        SQLiteDatabase db = this.getReadableDatabase();
        Object_QR item;
        ArrayList<Object_QR> ListQR = new ArrayList<>();
        try {
            String selectquery = " SELECT RID, CustomerID, QRCode, Lat, Long, ScanDate, SyncStatus "
                    + " FROM ScanQR WHERE CustomerID = ? "
                    + " ORDER BY ScanDate DESC ";

            // The id is passed as a bound argument, not pasted into the SQL text; String.valueOf
            // turns a null UserID into the text "null", which then matches only rows stored with
            // that text.
            Cursor cursor = db.rawQuery(selectquery, new String[]{String.valueOf(UserID)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Each step moves the cursor to row i by absolute position, so the moveToFirst
                // above is not what drives the loop.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    item = new Object_QR();
                    item.RID = cursor.getString(0);
                    item.USERID = cursor.getString(1);
                    item.QRCODE = cursor.getString(2);
                    item.LAT = cursor.getString(3);
                    item.LONG = cursor.getString(4);
                    item.SCANDATE = cursor.getString(5);
                    item.SYNCSTATUS = cursor.getString(6);
                    ListQR.add(item);
                }
                Log.v(TAG, "GetQR ");
            }
            cursor.close();
            db.close();
            return ListQR;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "GetQR :" + e.toString());
            return null;
        }
    }

    /**
     * Same mapping as GetQR, with an added LIKE filter: DateInput is wrapped in % signs, so it
     * matches anywhere inside ScanDate, not only at its start. A DateInput of "05" matches every
     * ScanDate that contains "05" at any position.
     */
    public ArrayList<Object_QR> GetQRSummaryByDay(String UserID, String DateInput) {
        SQLiteDatabase db = this.getReadableDatabase();
        Object_QR item;
        ArrayList<Object_QR> ListQR = new ArrayList<>();
        try {
            String selectquery = " SELECT RID, CustomerID, QRCode, Lat, Long, ScanDate, SyncStatus "
                    + " FROM ScanQR WHERE CustomerID = ? AND ScanDate LIKE ? "
                    + " ORDER BY ScanDate DESC ";

            Cursor cursor = db.rawQuery(selectquery, new String[]{String.valueOf(UserID), "%" + DateInput + "%"});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    item = new Object_QR();
                    item.RID = cursor.getString(0);
                    item.USERID = cursor.getString(1);
                    item.QRCODE = cursor.getString(2);
                    item.LAT = cursor.getString(3);
                    item.LONG = cursor.getString(4);
                    item.SCANDATE = cursor.getString(5);
                    item.SYNCSTATUS = cursor.getString(6);
                    ListQR.add(item);
                }
                Log.v(TAG, "GetQRSummaryByDay ");
            }
            cursor.close();
            db.close();
            return ListQR;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "GetQRSummaryByDay :" + e.toString());
            return null;
        }
    }

    /**
     * Gathers the scans still waiting to be sent: rows that InsertQR stored with both flags set to
     * 'N'. Rows added by InsertServerQR carry 'Y' and never appear here, and a row leaves this
     * list once UpdateSID or UpdateQRFromServer changes its SyncStatus.
     */
    public ArrayList<Object_QR> GetSendQR(String UserID) {
        SQLiteDatabase db = this.getReadableDatabase();
        Object_QR item;
        ArrayList<Object_QR> ListQR = new ArrayList<>();
        try {
            // This is the only query in the class that returns QRType, so the row layout here
            // differs from GetQR: QRType sits at index 6 and SyncStatus at index 7.
            String selectquery = " SELECT RID, CustomerID, QRCode, Lat, Long, ScanDate, QRType, SyncStatus "
                    + " FROM ScanQR WHERE CustomerID = ? "
                    + " AND SyncStatus ='N' "
                    + " AND IsServerData ='N' "
                    + " ORDER BY ScanDate DESC ";

            Cursor cursor = db.rawQuery(selectquery, new String[]{String.valueOf(UserID)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    item = new Object_QR();
                    item.RID = cursor.getString(0);
                    item.USERID = cursor.getString(1);
                    item.QRCODE = cursor.getString(2);
                    item.LAT = cursor.getString(3);
                    item.LONG = cursor.getString(4);
                    item.SCANDATE = cursor.getString(5);
                    item.QRTYPE = cursor.getString(6);
                    item.SYNCSTATUS = cursor.getString(7);
                    ListQR.add(item);
                }
                Log.v(TAG, "GetQR ");
            }
            cursor.close();
            db.close();
            return ListQR;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "GetQR :" + e.toString());
            return null;
        }
    }

    /**
     * Counts one customer's scans per day for one month and returns one Object_QR_Summary per day
     * that has scans, latest day first. A month with no scans gives an empty list; an error gives
     * null.
     */
    public ArrayList<Object_QR_Summary> GetSummaryQR(String UserID, String MonthInput, String YearInput) {
        SQLiteDatabase db = this.getReadableDatabase();
        Object_QR_Summary item;
        ArrayList<Object_QR_Summary> ListQR = new ArrayList<>();
        try {
            // pad the month to two digits to match the yyyy-MM prefix of ScanDate
            if (MonthInput.length() < 2)
                MonthInput = "0" + MonthInput;

            // substr(ScanDate, 1, 10) keeps the first ten characters, the day part of the stored
            // date text. GROUP BY on it folds all scans of one day into one row, and COUNT(*) is
            // that day's total.
            String selectquery = " SELECT COUNT(*), substr(ScanDate, 1, 10) " +
                    " FROM ScanQR WHERE CustomerID = ? " +
                    " AND ScanDate LIKE ? " +
                    " GROUP BY substr(ScanDate, 1, 10) " +
                    " ORDER BY substr(ScanDate, 1, 10) DESC ";

            // The pattern is YearInput, a dash and the padded month, wrapped in % signs. For
            // example, MonthInput "3" becomes "03", the pattern is "%" + YearInput + "-03%", and
            // only ScanDate values containing that year and month text are counted.
            Cursor cursor = db.rawQuery(selectquery,
                    new String[]{String.valueOf(UserID), "%" + YearInput + "-" + MonthInput + "%"});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    item = new Object_QR_Summary();
                    item.TotalQR = cursor.getString(0);
                    item.ScanDate = cursor.getString(1);
                    // The query returns no separate time column, so ScanTime receives the same
                    // ten-character day text as ScanDate.
                    item.ScanTime = cursor.getString(1);
                    ListQR.add(item);
                }
                Log.v(TAG, "GetSummaryQR ");
            }
            cursor.close();
            db.close();
            return ListQR;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "GetSummaryQR :" + e.toString());
            return null;
        }
    }

    /**
     * Appends a new profile row every time, even for a USERID that is already stored, because
     * UserProfile has no unique key on USERID; GetCurrentUser then reads the row with the highest
     * RID. The return value is the new RID, or -1 on failure.
     */
    public long InsertUserToDevice(Object_User user) {
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteStatement statement;
        try {
            String isSQL_Insert = " INSERT INTO UserProfile ("
                    + " USERID, "
                    + " USERNAME, "
                    + " FIRSTNAME, "
                    + " LASTNAME, "
                    + " SHOPNAME, "
                    + " MOBILE_NO, "
                    + " EMAIL, "
                    + " POSTCODE, "
                    + " ADDRESS, "
                    + " DISTRICT, "
                    + " CITY, "
                    + " STATE, "
                    + " PROFILE_PICTURE, "
                    + " REG_TYPE, "
                    + " REG_ID "
                    + " ) "
                    + " VALUES "
                    + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";

            statement = db.compileStatement(isSQL_Insert);
            // SQLiteStatement.bindString rejects null, so every null or empty field is bound as ""
            // instead. A field that was null is therefore read back later as an empty string, not
            // as null.
            statement.bindString(1, StringUtils.isNotEmpty(user.USERID) ? user.USERID : "");
            statement.bindString(2, StringUtils.isNotEmpty(user.USERNAME) ? user.USERNAME : "");
            statement.bindString(3, StringUtils.isNotEmpty(user.FIRSTNAME) ? user.FIRSTNAME : "");
            statement.bindString(4, StringUtils.isNotEmpty(user.LASTNAME) ? user.LASTNAME : "");
            statement.bindString(5, StringUtils.isNotEmpty(user.SHOPNAME) ? user.SHOPNAME : "");
            statement.bindString(6, StringUtils.isNotEmpty(user.MOBILE_NO) ? user.MOBILE_NO : "");
            statement.bindString(7, StringUtils.isNotEmpty(user.EMAIL) ? user.EMAIL : "");
            statement.bindString(8, StringUtils.isNotEmpty(user.POSTCODE) ? user.POSTCODE : "");
            statement.bindString(9, StringUtils.isNotEmpty(user.ADDRESS) ? user.ADDRESS : "");
            statement.bindString(10, StringUtils.isNotEmpty(user.DISTRICT) ? user.DISTRICT : "");
            statement.bindString(11, StringUtils.isNotEmpty(user.CITY) ? user.CITY : "");
            statement.bindString(12, StringUtils.isNotEmpty(user.STATE) ? user.STATE : "");
            statement.bindString(13, StringUtils.isNotEmpty(user.PROFILE_PICTURE) ? user.PROFILE_PICTURE : "");
            statement.bindString(14, StringUtils.isNotEmpty(user.REG_TYPE) ? user.REG_TYPE : "");
            statement.bindString(15, StringUtils.isNotEmpty(user.REG_ID) ? user.REG_ID : "");
            // executeInsert gives back the RID of the new row; the catch block returns -1 as well,
            // so callers cannot tell a failed insert from other errors by this value.
            Long res = statement.executeInsert();
            db.close();
            return res;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "InsertUserToDevice : " + e.toString());
            return -1;
        }
    }


    /**
     * Stores a scan made on the device with SyncStatus and IsServerData both 'N', which is what
     * places it in GetSendQR's list. Null and empty fields are stored as "" so that bindString
     * never receives null.
     */
    public long InsertQR(Object_QR qr) {
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteStatement statement;
        try {
            // OR IGNORE turns a clash with UNIQUE(CustomerID, QRCode) into a skipped insert
            // instead of an exception. executeInsert then reports -1 because no row changed, so a
            // repeat scan and an error both return -1 to the caller.
            String isSQL_Insert = " INSERT OR IGNORE INTO ScanQR ( "
                    + " CustomerID, "
                    + " QRType, "
                    + " QRCode, "
                    + " Lat, "
                    + " Long, "
                    + " ScanDate, "
                    + " SyncStatus, "
                    + " IsServerData "
                    + " )  "
                    + " VALUES "
                    + " (?, ?, ?, ? ,? ,?, ?, ? ) ";

            statement = db.compileStatement(isSQL_Insert);
            statement.bindString(1, StringUtils.isNotEmpty(qr.USERID) ? qr.USERID : "");
            statement.bindString(2, StringUtils.isNotEmpty(qr.QRTYPE) ? qr.QRTYPE : "");
            statement.bindString(3, StringUtils.isNotEmpty(qr.QRCODE) ? qr.QRCODE : "");
            statement.bindString(4, StringUtils.isNotEmpty(qr.LAT) ? qr.LAT : "");
            statement.bindString(5, StringUtils.isNotEmpty(qr.LONG) ? qr.LONG : "");
            statement.bindString(6, StringUtils.isNotEmpty(qr.SCANDATE) ? qr.SCANDATE : "");
            // Two 'N' flags mark a scan that was made locally and has not been sent yet; UpdateSID
            // and UpdateQRFromServer key on these same columns later.
            statement.bindString(7, "N");
            statement.bindString(8, "N");
            Long res = statement.executeInsert();
            Log.v(TAG, "InsertQR ");
            db.close();
            return res;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "InsertQR : " + e.toString());
            return -1;
        }
    }

    /**
     * Stores a scan received from the server, with both flags set to 'Y', so GetSendQR never sends
     * it back to the server. Repeats of a CustomerID and QRCode pair are skipped by OR IGNORE,
     * just as in InsertQR.
     */
    public long InsertServerQR(Object_QR qr) {
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteStatement statement;
        try {
            String isSQL_Insert = " INSERT OR IGNORE INTO ScanQR ( "
                    + " CustomerID, "
                    + " QRType, "
                    + " QRCode, "
                    + " Lat, "
                    + " Long, "
                    + " ScanDate, "
                    + " SyncStatus, "
                    + " IsServerData "
                    + " )  "
                    + " VALUES "
                    + " (?, ?, ?, ? ,? ,?, ?, ? ) ";

            statement = db.compileStatement(isSQL_Insert);
            // These fields are bound as they are, with no "" fallback; a null field makes
            // bindString throw, and the catch block turns that into a return of -1 with no row
            // written.
            statement.bindString(1, qr.USERID);
            statement.bindString(2, qr.QRTYPE);
            statement.bindString(3, qr.QRCODE);
            statement.bindString(4, qr.LAT);
            statement.bindString(5, qr.LONG);
            statement.bindString(6, qr.SCANDATE);
            statement.bindString(7, "Y");
            statement.bindString(8, "Y");
            Long res = statement.executeInsert();
            Log.v(TAG, "InsertServerQR ");
            db.close();
            return res;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "InsertServerQR : " + e.toString());
            return -1;
        }
    }


    /**
     * Returns true when no row in ScanQR holds this QRCode, for any customer; the UNIQUE
     * constraint on the table is per customer, so this check is stricter than the constraint. Any
     * exception leaves the result at false, the same answer as for a code that is already stored.
     */
    public boolean Duplicate_Check(String QRCode) {
        boolean isNew = false;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String selectquery = " SELECT QRCode " +
                    " FROM ScanQR WHERE QRCode = ? ";
            Cursor cursor = db.rawQuery(selectquery, new String[]{String.valueOf(QRCode)});
            cursor.moveToFirst();
            // Only the row count matters here; the selected QRCode value itself is never read from
            // the cursor.
            if (cursor.getCount() == 0) {
                isNew = true;
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "Duplicate_Check :" + e.toString());
        }
        return isNew;
    }


    /**
     * Clears every scan for every customer by dropping ScanQR and building it again with the same
     * definition that onCreate uses, so the query and insert methods keep working afterwards. If
     * the drop succeeds but the create throws, the table stays missing until the database file is
     * created again.
     */
    public void DropTableQR() {
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String DropSQL = " DROP TABLE IF EXISTS ScanQR";
            db.execSQL(DropSQL);

            String CreationsSQL = " CREATE TABLE IF NOT EXISTS ScanQR ( "
                    + " RID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " SID TEXT, "
                    + " CustomerID " + " TEXT(20), "
                    + " QRCode" + " TEXT(20), "
                    + " QRType" + " TEXT(1), "
                    + " Lat" + " TEXT(20), "
                    + " Long" + " TEXT(20), "
                    + " ScanDate" + " DATETIME, "
                    + " IsServerData" + " TEXT(1), "
                    + " SyncStatus" + " TEXT(1), "
                    + " UNIQUE(CustomerID, QRCode) "
                    + "  ); ";
            db.execSQL(CreationsSQL);
            Log.d(TAG, "Created Table QR [" + TABLE_QR + "]");
            db.close();
            Log.v(TAG, "DropTableQR");
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "DropTableQR :" + e.toString());
        }
    }

    /**
     * Removes every stored profile, including older rows GetCurrentUser would not show, and
     * recreates UserProfile with the onCreate definition. GetCurrentUser returns an empty
     * Object_User after this until InsertUserToDevice adds a row.
     */
    public void DropTableUser() {
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String DropSQL = " DROP TABLE IF EXISTS UserProfile";
            db.execSQL(DropSQL);

            String CreationSql = " CREATE TABLE IF NOT EXISTS UserProfile ( "
                    + " RID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " USERID " + " TEXT, "
                    + " USERNAME" + " TEXT, "
                    + " FIRSTNAME" + " TEXT, "
                    + " LASTNAME" + " TEXT, "
                    + " SHOPNAME" + " TEXT, "
                    + " MOBILE_NO" + " TEXT, "
                    + " EMAIL" + " TEXT, "
                    + " POSTCODE" + " TEXT, "
                    + " REG_TYPE" + " TEXT, "
                    + " REG_ID" + " TEXT, "
                    + " ADDRESS" + " TEXT, "
                    + " DISTRICT" + " TEXT, "
                    + " CITY" + " TEXT, "
                    + " STATE" + " TEXT, "
                    + " PROFILE_PICTURE "
                    + "  ); ";
            db.execSQL(CreationSql);
            Log.d(TAG, "Created Table QR [" + TABLE_User + "]");
            db.close();
            Log.v(TAG, "DropTableUser");
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "DropTableUser :" + e.toString());
        }
    }


    /**
     * Resets only UserProfile and ScanQR. Monthly, Payment and Bank keep their rows; those have
     * their own Reset methods where one exists.
     */
    public void DropDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // Both drops run before either create, so an exception during the creates can leave
            // one or both tables missing.
            String DropSQL = " DROP TABLE IF EXISTS UserProfile";
            db.execSQL(DropSQL);
            DropSQL = " DROP TABLE IF EXISTS ScanQR";
            db.execSQL(DropSQL);

            // Same definitions as onCreate, so these must change together with onCreate and the
            // single-table Drop methods if a column is added.
            String CreationSql = " CREATE TABLE IF NOT EXISTS UserProfile ( "
                    + " RID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " USERID " + " TEXT, "
                    + " USERNAME" + " TEXT, "
                    + " FIRSTNAME" + " TEXT, "
                    + " LASTNAME" + " TEXT, "
                    + " SHOPNAME" + " TEXT, "
                    + " MOBILE_NO" + " TEXT, "
                    + " EMAIL" + " TEXT, "
                    + " POSTCODE" + " TEXT, "
                    + " REG_TYPE" + " TEXT, "
                    + " REG_ID" + " TEXT, "
                    + " ADDRESS" + " TEXT, "
                    + " DISTRICT" + " TEXT, "
                    + " CITY" + " TEXT, "
                    + " STATE" + " TEXT, "
                    + " PROFILE_PICTURE "
                    + "  ); ";
            db.execSQL(CreationSql);

            CreationSql = " CREATE TABLE IF NOT EXISTS ScanQR ( "
                    + " RID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " SID TEXT, "
                    + " CustomerID " + " TEXT(20), "
                    + " QRCode" + " TEXT(20), "
                    + " QRType" + " TEXT(1), "
                    + " Lat" + " TEXT(20), "
                    + " Long" + " TEXT(20), "
                    + " ScanDate" + " DATETIME, "
                    + " IsServerData" + " TEXT(1), "
                    + " SyncStatus" + " TEXT(1), "
                    + " UNIQUE(CustomerID, QRCode) "
                    + "  ); ";
            db.execSQL(CreationSql);

            Log.d(TAG, "Created [" + TABLE_User + "]");
            Log.d(TAG, "Created [" + TABLE_QR + "]");
            db.close();
            Log.v(TAG, "DropTable");
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "DropTable :" + e.toString());
        }
    }

    /**
     * Writes the server-side SID and a caller-given SyncStatus onto the scan matching this
     * CustomerID and QRCode pair. UNIQUE(CustomerID, QRCode) means at most one row changes; no
     * match changes nothing and raises no error.
     */
    public void UpdateSID(String CustomerID, String SID, String QRCode, String SyncStatus) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("SID", SID);
            values.put("SyncStatus", SyncStatus);
            // Unlike UpdateQRFromServer, this WHERE clause does not check IsServerData, so rows
            // stored by InsertServerQR can be updated here too.
            db.update(TABLE_QR, values, " CustomerID=? AND QRCode=? ",
                    new String[]{String.valueOf(CustomerID), String.valueOf(QRCode)});
            db.close();
        } catch (Exception e) {
            Log.e(TAG, "UpdateSID :" + e.toString());
        }
    }

    /**
     * Overwrites every profile column except USERID and USERNAME on all rows with this USERID.
     * Several rows can match because InsertUserToDevice appends, so older copies change as well.
     */
    public void UpdateUserProfile(Object_User user) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            // ContentValues.put stores null fields as SQL NULL here, while InsertUserToDevice
            // stores them as "", so a field can come back from GetCurrentUser as either, depending
            // on which method wrote it last.
            values.put("FIRSTNAME", user.FIRSTNAME);
            values.put("LASTNAME", user.LASTNAME);
            values.put("SHOPNAME", user.SHOPNAME);
            values.put("MOBILE_NO", user.MOBILE_NO);
            values.put("EMAIL", user.EMAIL);
            values.put("POSTCODE", user.POSTCODE);
            values.put("ADDRESS", user.ADDRESS);
            values.put("DISTRICT", user.DISTRICT);
            values.put("CITY", user.CITY);
            values.put("STATE", user.STATE);
            values.put("PROFILE_PICTURE", user.PROFILE_PICTURE);
            values.put("REG_TYPE", user.REG_TYPE);
            values.put("REG_ID", user.REG_ID);
            // The row is found by USERID alone; if nothing matches, update returns 0 and no row is
            // added, so InsertUserToDevice must have run first for this USERID.
            db.update(TABLE_User, values, " USERID=? ", new String[]{String.valueOf(user.USERID)});
            db.close();
        } catch (Exception e) {
            Log.e(TAG, "UpdateUserProfile :" + e.toString());
        }
    }

    /**
     * Marks a locally made scan as synced by storing the server id in SID and setting SyncStatus
     * to 'Y', which takes it out of GetSendQR's list. Note the argument order: QRCode comes first
     * here, while UpdateSID takes CustomerID first.
     */
    public void UpdateQRFromServer(String QRCode, String CustomerID, String ServerID) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("SID", ServerID);
            values.put("SyncStatus", "Y");
            // The IsServerData = 'N' condition limits the update to rows made on the device, so
            // rows stored by InsertServerQR keep their values.
            db.update(TABLE_QR, values, " QRCode=? AND IsServerData ='N' AND CustomerID=? ",
                    new String[]{String.valueOf(QRCode), String.valueOf(CustomerID)});
            db.close();
        } catch (Exception e) {
            Log.e(TAG, "UpdateSID :" + e.toString());
        }
    }

    /**
     * Empties the payment list by dropping the table and recreating it with the onCreate
     * definition, which is the way to clear Payment before InsertPayment refills it. Unlike the
     * other methods, it leaves the database open when it returns.
     */
    public void ResetPayment() {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // TABLE_PAYMENT and the literal name Payment in the CREATE statement below must name
            // the same table, or the drop and the create act on different tables.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAYMENT);
            //DocumentID, DocType, RefNumber, BankID, BankAccountName, SetToPay
            String isSQL_Table = " CREATE TABLE IF NOT EXISTS Payment ( "
                    + " RID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " DocumentID" + " TEXT, "
                    + " DocType " + " TEXT, "
                    + " RefNumber" + " TEXT, "
                    + " BankID" + " TEXT, "
                    + " BankAccountName" + " TEXT, "
                    + " SetToPay" + " TEXT "
                    + "  ); ";
            db.execSQL(isSQL_Table);
            Log.d(TAG, "Created [" + TABLE_PAYMENT + "]");
        } catch (Exception e) {
            Log.e(TAG, "ResetPayment :" + e.toString());
        }
    }

    /**
     * Appends one payment row; Payment has no unique key, so calling this twice with the same data
     * yields two rows until ResetPayment clears them. The return value is the new RID, or -1 on
     * failure.
     */
    public long InsertPayment(Object_Payment payment) {
        SQLiteDatabase db;
        SQLiteStatement statement;
        try {
            db = this.getReadableDatabase();
            String isSQL_Insert = " INSERT INTO Payment ( "
                    + " DocumentID, "
                    + " DocType, "
                    + " RefNumber, "
                    + " BankID, "
                    + " BankAccountName, "
                    + " SetToPay "
                    + " ) "
                    + " VALUES "
                    + " (?, ?, ?, ? ,?, ?  ) ";

            statement = db.compileStatement(isSQL_Insert);

            // Fields are bound as they are; a null one makes bindString throw, and the catch
            // returns -1 without closing the database.
            statement.bindString(1, payment.DocumentID);
            statement.bindString(2, payment.DocType);
            statement.bindString(3, payment.RefNumber);
            statement.bindString(4, payment.BankID);
            statement.bindString(5, payment.BankAccountName);
            statement.bindString(6, payment.SetToPay);
            Long res = statement.executeInsert();
            Log.v(TAG, "InsertPayment ");
            db.close();
            return res;
        } catch (Exception e) {
            Log.e(TAG, "InsertPayment :" + e.toString());
            return -1;
        }
    }

    /**
     * Reads back every Payment row as an Object_Payment; the RID column is not selected. With no
     * ORDER BY, the SQL does not fix the order of the rows returned. No rows gives an empty list;
     * an error gives null.
     */
    public ArrayList<Object_Payment> GETPaymentList() {
        SQLiteDatabase db = this.getReadableDatabase();
        Object_Payment item;
        ArrayList<Object_Payment> list = new ArrayList<>();
        try {
            //DocumentID, DocType, RefNumber, BankID, BankAccountName, SetToPay
            String selectquery = " SELECT DocumentID, DocType, RefNumber, BankID, BankAccountName, SetToPay "
                    + " FROM Payment";

            // No bound arguments are needed because the query has no WHERE clause.
            Cursor cursor = db.rawQuery(selectquery, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    item = new Object_Payment();
                    item.DocumentID = cursor.getString(0);
                    item.DocType = cursor.getString(1);
                    item.RefNumber = cursor.getString(2);
                    item.BankID = cursor.getString(3);
                    item.BankAccountName = cursor.getString(4);
                    item.SetToPay = cursor.getString(5);
                    list.add(item);
                }
                Log.v(TAG, "GETPaymentList ");
            }
            cursor.close();
            db.close();
            return list;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "GETPaymentList :" + e.toString());
            return null;
        }
    }

    /**
     * Drops Bank and recreates it with only BankID, BankNameTH and BankNameEN, so after this call
     * the table has no CountryID column, unlike the version onCreate builds. InsertBank and the
     * GET methods use only these three columns, so they still work. The database is left open, as
     * in ResetPayment.
     */
    public void ResetBankData() {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_BANK);
            //BankID, BankNameTH, BankNameEN
            String isSQL_Table = " CREATE TABLE IF NOT EXISTS Bank ( "
                    + " BankID" + " TEXT, "
                    + " BankNameTH " + " TEXT, "
                    + " BankNameEN" + " TEXT "
                    + "  ); ";
            db.execSQL(isSQL_Table);
            Log.d(TAG, "Created [" + TABLE_BANK + "]");
        } catch (Exception e) {
            Log.e(TAG, "ResetBankData :" + e.toString());
        }
    }

    /**
     * Appends one bank row; Bank has no key or unique constraint, so repeated calls for the same
     * BankID add duplicates until ResetBankData clears the table. The return value is the new row
     * id, or -1 on failure.
     */
    public long InsertBank(Object_Bank bank) {
        SQLiteDatabase db;
        SQLiteStatement statement;
        try {
            db = this.getReadableDatabase();
            String isSQL_Insert = " INSERT INTO Bank ( "
                    + " BankID, "
                    + " BankNameTH, "
                    + " BankNameEN "
                    + " ) "
                    + " VALUES "
                    + " (?, ?, ? ) ";

            statement = db.compileStatement(isSQL_Insert);

            // A null field makes bindString throw; the catch returns -1, no row is written and the
            // database is not closed.
            statement.bindString(1, bank.BankID);
            statement.bindString(2, bank.BankNameTH);
            statement.bindString(3, bank.BankNameEN);
            Long res = statement.executeInsert();
            Log.v(TAG, "InsertBank ");
            db.close();
            return res;
        } catch (Exception e) {
            Log.e(TAG, "InsertBank :" + e.toString());
            return -1;
        }
    }

    /**
     * Reads every bank as an Object_Bank with its id and both names; CountryID is not read even
     * where the column exists. No rows gives an empty list; an error gives null.
     */
    public ArrayList<Object_Bank> GETBankList() {
        SQLiteDatabase db = this.getReadableDatabase();
        Object_Bank item;
        ArrayList<Object_Bank> list = new ArrayList<>();
        try {
            //BankID, BankNameTH, BankNameEN
            String selectquery = " SELECT BankID, BankNameTH, BankNameEN "
                    + " FROM Bank";

            Cursor cursor = db.rawQuery(selectquery, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    item = new Object_Bank();
                    item.BankID = cursor.getString(0);
                    item.BankNameTH = cursor.getString(1);
                    item.BankNameEN = cursor.getString(2);
                    list.add(item);
                }
                Log.v(TAG, "GETBankList ");
            }
            cursor.close();
            db.close();
            return list;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "GETBankList :" + e.toString());
            return null;
        }
    }

    /**
     * Returns only the BankNameTH values, one entry per Bank row, duplicates included; an empty
     * table gives an empty list and an error gives null. The query is separate from GETBankList
     * and has no ORDER BY.
     */
    public ArrayList<String> GETBankNameTHList() {
        SQLiteDatabase db = this.getReadableDatabase();
        String item;
        ArrayList<String> list = new ArrayList<>();
        try {
            String selectquery = " SELECT BankNameTH "
                    + " FROM Bank";

            Cursor cursor = db.rawQuery(selectquery, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    item = cursor.getString(0);
                    list.add(item);
                }
                Log.v(TAG, "GETBankNameTHList ");
            }
            cursor.close();
            db.close();
            return list;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "GETBankNameTHList :" + e.toString());
            return null;
        }
    }

    /**
     * Returns only the BankNameEN values, one entry per Bank row and built the same way as
     * GETBankNameTHList; an empty table gives an empty list and an error gives null.
     */
    public ArrayList<String> GETBankNameENList() {
        SQLiteDatabase db = this.getReadableDatabase();
        String item;
        ArrayList<String> list = new ArrayList<>();
        try {
            String selectquery = " SELECT BankNameEN "
                    + " FROM Bank";

            Cursor cursor = db.rawQuery(selectquery, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    item = cursor.getString(0);
                    list.add(item);
                }
                Log.v(TAG, "GETBankNameENList ");
            }
            cursor.close();
            db.close();
            return list;
        } catch (Exception e) {
            db.close();
            Log.e(TAG, "GETBankNameENList :" + e.toString());
            return null;
        }
    }


    /**
     * Runs no statements, so raising DB_VERSION leaves the tables of an existing database file
     * exactly as they were; the CREATE statements in onCreate run only when the file is first
     * made.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
