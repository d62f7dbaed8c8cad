/*
 * Stores the app's settings and camera list on the device, using two backing stores. The outer
 * class wraps one private SharedPreferences file opened lazily on the first call and reused
 * afterwards, with a getter and setter pair per setting; every setter commits synchronously, and
 * each getter supplies a fixed default when the key is absent. The nested SQLite helper keeps one
 * table of cameras keyed by a unique uid. It opens and closes its own database for each static
 * operation, and getAllCamera also keeps the rows it read in a shared list.
 */
package com.ralmevex.me.home.automation.pad;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.ralmevex.me.define.CameraDevice;

import java.util.LinkedList;

public class LocalStorageManager {

    private static final String KEY_MODE = "sunny";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_SCENE_HOMEPAGE_CAMERA_UID = "scene_homepage_camera_uid";
    private static final String KEY_ZONE = "zone_number";
    private static final String KEY_DOOR_PHONE_1 = "KEY_DOOR_PHONE_1";
    private static final String KEY_DOOR_PHONE_2 = "KEY_DOOR_PHONE_2";
    private static final String KEY_DOOR_PHONE_3 = "KEY_DOOR_PHONE_3";
    private static final String KEY_DOOR_PHONE_4 = "KEY_DOOR_PHONE_4";
    private static final String KEY_PIR = "pir_value";
    private static final String KEY_SETTING_ORIENTATION = "KEY_SETTING_ORIENTATION";
    private static final String KEY_DIRECTENTRY = "KET_DirectEntry";
    private static final String KEY_LOG_SEQUENCE = "KEY_LOG_SEQUENCE";
    private static final String NAME = "home.automation";
    private static final String KEY_SETTING_TIMEZONE = "setting_timezone";
    private static final String KEY_SETTING_SYNC_TIME = "setting_sync_time";
    private static final String KEY_SETTING_NTP_SERVER = "setting_ntp_server";
    private static final String KEY_GATEWAY_VERSION = "gateway_version";
    private static final String KEY_GATEWAY_IP = "gateway_ip";
    private static final String KEY_GATEWAY_UID = "gateway_uid";
    private static final String KEY_USING_TUNNEL = "using_tunnel";
    private static final String KEY_GATEWAY_USERNAME = "gateway_username";
    private static final String KEY_GATEWAY_PASSWORD = "gateway_password";
    private static final String KEY_TEMP_UNIT = "KEY_TEMP_UNIT";
    private static final String KEY_CONFIG_FLAG = "KEY_CONFIG_FLAG";
    private static final String KEY_GROUP_FLAG = "KEY_GROUP_FLAG";


    /**
     * Shared by every static accessor; set once by getInstance and never reset, so all reads and
     * writes go to the same preference file.
     */
    private static SharedPreferences preferences = null;

    /**
     * Opens the preference file on the first call only; the Context passed to any later call is
     * not used to open it again.
     */
    private static SharedPreferences getInstance(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }
    /**
     * The device string itself is the preference key, so it shares one namespace with the fixed
     * keys above. A device named "language", for example, would overwrite the language setting.
     */
    public static void setThermostatPanel(Context context, String device,String value){
        getInstance(context).edit().putString(device, value).commit();
    }
    public static String getThermostatPanel(Context context,String device){
        // Returns null when nothing has been stored for this device.
        return getInstance(context).getString(device, null);
    }

    public static void setGroupFlag(Context context,Boolean flag ){
        getInstance(context).edit().putBoolean(KEY_GROUP_FLAG , flag).commit();
    }

    public static Boolean getGroupFlag(Context context){
        // Defaults to true until a value has been stored.
        return getInstance(context).getBoolean(KEY_GROUP_FLAG , true);
    }

    public static void setConfigFlag(Context context,Boolean config ){
        getInstance(context).edit().putBoolean(KEY_CONFIG_FLAG , config).commit();
    }

    public static Boolean getConfigFlag(Context context){
        // Defaults to true until a value has been stored.
        return getInstance(context).getBoolean(KEY_CONFIG_FLAG , true);
    }
    /**
     * The url is used directly as the key, mapping each url to its saved uri in the same
     * preference file.
     */
    public static void setImageUri(Context context,String url, String uri ){
        getInstance(context).edit().putString(url , uri).commit();
    }

    public static String getImageUri(Context context,String url){
        // Returns a single space, not an empty string, when no uri is stored, so callers testing
        // isEmpty() will not see an unset entry as empty.
        return getInstance(context).getString(url , " ");
    }

    public static void setDoorPhone1(Context context, String number) {
        getInstance(context).edit().putString(KEY_DOOR_PHONE_1, number).commit();
    }

    public static String getDoorPhone1(Context context) {
        // Like the other door phone getters, this returns a single space when unset.
        return getInstance(context).getString(KEY_DOOR_PHONE_1, " ");
    }

    public static void setDoorPhone2(Context context, String number) {
        getInstance(context).edit().putString(KEY_DOOR_PHONE_2, number).commit();
    }

    public static String getDoorPhone2(Context context) {
        return getInstance(context).getString(KEY_DOOR_PHONE_2, " ");
    }

    public static void setDoorPhone3(Context context, String number) {
        getInstance(context).edit().putString(KEY_DOOR_PHONE_3, number).commit();
    }

    public static String getDoorPhone3(Context context) {
        return getInstance(context).getString(KEY_DOOR_PHONE_3, " ");
    }

    public static void setDoorPhone4(Context context, String number) {
        getInstance(context).edit().putString(KEY_DOOR_PHONE_4, number).commit();
    }

    public static String getDoorPhone4(Context context) {
        return getInstance(context).getString(KEY_DOOR_PHONE_4, " ");
    }

    /**
     * Clamps the value to the range 0 to 100 before saving. For example, -5 is stored as 0 and 150
     * as 100.
     */
    public static void setPIRValue(Context context, int value, int uniId) {
        if (value < 0) {
            value = 0;
        }

        if (value > 100) {
            value = 100;
        }

        // The key is the decimal text of uniId, so a uniId of 7 is stored under "7" in the same
        // file as the named settings.
        getInstance(context).edit().putInt(String.valueOf(uniId), value).commit();
    }

    public static int getPIRValue(Context context, int uniId) {
        // Returns 0 for a uniId that has never been saved.
        return getInstance(context).getInt(String.valueOf(uniId), 0);
    }

    public static void setOrientation(Context context, boolean isLandscape) {
        getInstance(context).edit().putBoolean(KEY_SETTING_ORIENTATION, isLandscape).commit();
    }

    public static void setDirectentry(Context context, boolean isDirectentry) {
        getInstance(context).edit().putBoolean(KEY_DIRECTENTRY, isDirectentry).commit();
    }

    public static boolean getOrientation(Context context) {
        // Returns false until a value has been saved; callers read true as landscape.
        return getInstance(context).getBoolean(KEY_SETTING_ORIENTATION, false);
    }

    public static boolean getDirectentry(Context context) {
        return getInstance(context).getBoolean(KEY_DIRECTENTRY, false);
    }

    public static void setTempUnit(Context context, boolean isC) {
        getInstance(context).edit().putBoolean(KEY_TEMP_UNIT, isC).commit();
    }

    public static boolean getTempUnit(Context context) {
        // Returns false until a value has been saved.
        return getInstance(context).getBoolean(KEY_TEMP_UNIT, false);
    }

    /**
     * Keeps one sequence under a fixed key; the overload below keeps a separate sequence per ip,
     * using the ip string as the key.
     */
    public static void setLogSequence(Context context, long sequence) {
        getInstance(context).edit().putLong(KEY_LOG_SEQUENCE, sequence).commit();
    }

    public static void setLogSequence(Context context, String ip, long sequence) {
        getInstance(context).edit().putLong(ip, sequence).commit();
    }

    public static long getLogSequence(Context context, String ip) {
        // Returns -1 when no sequence has been saved for this ip, so callers can tell that apart
        // from a stored 0.
        return getInstance(context).getLong(ip, -1);
    }

    public static long getLogSequence(Context context) {
        // Returns -1 when no sequence has been saved under the fixed key.
        return getInstance(context).getLong(KEY_LOG_SEQUENCE, -1);
    }

    public static void setEmail(Context context, String email) {
        getInstance(context).edit().putString(KEY_EMAIL, email).commit();
    }

    public static String getEmail(Context context) {
        return getInstance(context).getString(KEY_EMAIL, "office@vendor.example");
    }

    public static void setPhoneNum(Context context, String phone) {
        getInstance(context).edit().putString(KEY_PHONE, phone).commit();
    }

    public static String getPhoneNum(Context context) {
        return getInstance(context).getString(KEY_PHONE, "+10000000000");
    }

    public static void setLanguage(Context context, String language) {
        getInstance(context).edit().putString(KEY_LANGUAGE, language).commit();
    }

    public static String getLanguage(Context context) {
        return getInstance(context).getString(KEY_LANGUAGE, "English");
    }

    public static void setMode(Context context, String mode) {
        getInstance(context).edit().putString(KEY_MODE, mode).commit();
    }

    public static String getMode(Context context) {
        // The stored key constant and the default value differ only in letter case; the default is
        // returned while no mode has been saved.
        return getInstance(context).getString(KEY_MODE, "Sunny");
    }

    public static void setRoomZoneNumber(Context context, String number) {
        getInstance(context).edit().putString(KEY_ZONE, number).commit();
    }

    public static String getRoomZoneNumber(Context context) {
        // The zone number is kept as a string and defaults to "5".
        return getInstance(context).getString(KEY_ZONE, "5");
    }

    /**
     * Returns "0" only when looking up this app's own package fails.
     */
    public static String getAppVersion(Context ctx) {
        String version = "0";

        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // A version stored under KEY_APP_VERSION takes priority; otherwise the installed
            // package's versionName is the default.
            version = getInstance(ctx).getString(KEY_APP_VERSION, pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    public static void setGatewayVersion(Context context, String version) {
        getInstance(context).edit().putString(KEY_GATEWAY_VERSION, version).commit();
    }

    public static String getGatewayVersion(Context context) {
        // Defaults to an empty string, unlike the gateway address below, which has a non-empty
        // default.
        return getInstance(context).getString(KEY_GATEWAY_VERSION, "");
    }

    public static void setGatewayIP(Context context, String ip) {
        getInstance(context).edit().putString(KEY_GATEWAY_IP, ip).commit();
    }

    public static String getGatewayIP(Context context) {
        return getInstance(context).getString(KEY_GATEWAY_IP, "guest.vendor.example:8001");
    }

    public static void setSceneHomepageCamera(Context context, String uid) {
        getInstance(context).edit().putString(KEY_SCENE_HOMEPAGE_CAMERA_UID, uid).commit();
    }

    public static String getSceneHomepageCamera(Context context) {
        return getInstance(context).getString(KEY_SCENE_HOMEPAGE_CAMERA_UID, "");
    }


    public static void setGatewayUID(Context context, String uid) {
        getInstance(context).edit().putString(KEY_GATEWAY_UID, uid).commit();
    }

    public static String getGatewayUID(Context context) {
        return getInstance(context).getString(KEY_GATEWAY_UID, "");
    }

    public static void setGatewayUsername(Context context, String username) {
        getInstance(context).edit().putString(KEY_GATEWAY_USERNAME, username).commit();
    }

    public static String getGatewayUsername(Context context) {
        // Falls back to a built-in user name until one has been saved.
        return getInstance(context).getString(KEY_GATEWAY_USERNAME, "admin");
    }

    public static void setGatewayPassword(Context context, String password) {
        getInstance(context).edit().putString(KEY_GATEWAY_PASSWORD, password).commit();
    }

    public static String getGatewayPassword(Context context) {
        // Falls back to a built-in password until one has been saved.
        return getInstance(context).getString(KEY_GATEWAY_PASSWORD, "888888");
    }

    public static void setUsingTunnel(Context context, boolean hasUsed) {
        getInstance(context).edit().putBoolean(KEY_USING_TUNNEL, hasUsed).commit();
    }

    public static boolean getUsingTunnel(Context context) {
        // Defaults to false until a value has been saved.
        return getInstance(context).getBoolean(KEY_USING_TUNNEL, false);
    }

    public static boolean isUsingGatewayUID(Context context) {
        // True only when the tunnel flag is set and a non-empty gateway UID has been saved.
        // Because the UID defaults to "", a fresh install returns false.
        return (getUsingTunnel(context) && !getGatewayUID(context).isEmpty());
    }

    // Camera
    public static class CameraLocalSQLHelper extends SQLiteOpenHelper {

        /**
         * A single table holds every camera, one row per camera.
         */
        private static final String CAMERA_TABLE_NAME = "camera_table";

        private static final String KEY_NAME = "name";
        private static final String KEY_UID = "uuid";
        private static final String KEY_ACCOUNT = "account";
        private static final String KEY_PASSWORD = "password";
        private static final String KEY_CAMERA_BITMAP = "camera_bitmap";

        /**
         * Filled on the first getAllCamera call and returned unchanged afterwards. The insert and
         * delete methods below write only to the database and do not touch this list.
         */
        static LinkedList<CameraDevice> cameras = null;

        private static final String DATABASE_NAME = "camera.db";
        private static final int DATABASE_VERSION = 1;

        /**
         * Uses the fixed database name and version; onUpgrade runs when DATABASE_VERSION goes
         * above the version stored on the device.
         */
        public CameraLocalSQLHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Lets callers choose a different file, cursor factory or version; the static methods all
         * use the single-argument constructor.
         */
        public CameraLocalSQLHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Synchronized so that two threads calling at once cannot both see a null cache and fill
         * it twice. Once the list exists, later calls return it without reading the database.
         */
        public static synchronized LinkedList<CameraDevice> getAllCamera(Context context) {
            if (cameras != null) {
                return cameras;
            }

            cameras = new LinkedList<CameraDevice>();

            // Query all from db
            CameraLocalSQLHelper sqlHelper = new CameraLocalSQLHelper(context);
            SQLiteDatabase db = sqlHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT *  FROM " + CAMERA_TABLE_NAME, null);

            // The do-while reads the current row before moving on, so it must first land on row 0;
            // the count check stops it reading a row from an empty table.
            if (cursor.getCount() != 0) {
                cursor.moveToPosition(0);

                do {
                    CameraDevice cameraDevice = new CameraDevice(context,
                            cursor.getString(cursor.getColumnIndex(KEY_NAME)), cursor.getString(cursor.getColumnIndex(KEY_UID)),
                            cursor.getString(cursor.getColumnIndex(KEY_ACCOUNT)), cursor.getString(cursor.getColumnIndex(KEY_PASSWORD)));

                    // The stored snapshot text is turned back into a Bitmap by
                    // MyHandler.StringToBitMap, the counterpart of the BitMapToString call used
                    // when saving.
                    cameraDevice.snapshot = MyHandler.StringToBitMap(cursor.getString(cursor.getColumnIndex(KEY_CAMERA_BITMAP)));
                    cameras.add(cameraDevice);

                } while (cursor.moveToNext());
            }

            // Each call opens its own helper and database, so all three are closed here before
            // returning.
            cursor.close();
            db.close();
            sqlHelper.close();

            return cameras;
        }

        /**
         * Scans every row and compares uids in Java, stopping at the first match. Returns null if
         * there is no match or the table is empty. This reads the database directly and does not
         * use the cached list.
         */
        public static CameraDevice getCameraWithUid(Context context , String uid){
            CameraDevice cameraDevice = null;
            CameraLocalSQLHelper sqlHelper = new CameraLocalSQLHelper(context);
            SQLiteDatabase db = sqlHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT *  FROM " + CAMERA_TABLE_NAME, null);

            if (cursor.getCount() != 0) {
                cursor.moveToPosition(0);
                do {
                    // The uid column is NOT NULL, so getString never returns null here and equals
                    // is safe to call.
                    if (cursor.getString(cursor.getColumnIndex(KEY_UID)).equals(uid)){
                        cameraDevice = new CameraDevice(context,
                                cursor.getString(cursor.getColumnIndex(KEY_NAME)), cursor.getString(cursor.getColumnIndex(KEY_UID)),
                                cursor.getString(cursor.getColumnIndex(KEY_ACCOUNT)), cursor.getString(cursor.getColumnIndex(KEY_PASSWORD)));
                        cameraDevice.snapshot = MyHandler.StringToBitMap(cursor.getString(cursor.getColumnIndex(KEY_CAMERA_BITMAP)));
                        break;

                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
            sqlHelper.close();

            return cameraDevice;
        }

        /**
         * Inserts a new camera or overwrites an existing one. The table's UNIQUE uid makes replace
         * delete any row with the same uid before inserting the new values.
         */
        public static boolean insertOrUpdateCameraData(Context context, CameraDevice cameraDevice) {
            boolean result = false;

            CameraLocalSQLHelper sqlHelper = new CameraLocalSQLHelper(context);
            SQLiteDatabase db = sqlHelper.getWritableDatabase();

            ContentValues replaceValue = new ContentValues();
            replaceValue.put(KEY_NAME, cameraDevice.name);
            replaceValue.put(KEY_UID, cameraDevice.uid);
            replaceValue.put(KEY_ACCOUNT, cameraDevice.account);
            replaceValue.put(KEY_PASSWORD, cameraDevice.password);

            Bitmap bitmap = cameraDevice.getSnapShot();
            if (bitmap != null) {
                String based64String = MyHandler.BitMapToString(bitmap);
                replaceValue.put(KEY_CAMERA_BITMAP, based64String);
            } else
                replaceValue.put(KEY_CAMERA_BITMAP, "");

            // replace returns -1 on failure and a positive row id on success, which the check
            // below turns into the boolean result.
            long rowId = db.replace(CAMERA_TABLE_NAME, null, replaceValue);

            db.close();
            sqlHelper.close();

            if (rowId > 0) {
                result = true;
            }

            return result;
        }

        public static boolean deleteCameraFromDB(Context context, CameraDevice cameraDevice) {
            boolean result = false;

            CameraLocalSQLHelper sqlHelper = new CameraLocalSQLHelper(context);
            SQLiteDatabase db = sqlHelper.getWritableDatabase();

            // Deletes by uid only, so no other field of cameraDevice needs to match. Returns true
            // when at least one row was removed.
            int count = db.delete(CAMERA_TABLE_NAME, KEY_UID + " =? ", new String[]{cameraDevice.uid});
            db.close();
            sqlHelper.close();

            if (count != 0) {
                result = true;
            }

            return result;
        }

        public static boolean deleteAllCameraFromDB(Context context) {
            boolean result = false;

            CameraLocalSQLHelper sqlHelper = new CameraLocalSQLHelper(context);
            SQLiteDatabase db = sqlHelper.getWritableDatabase();

            // A null where clause removes every row. The result is false when the table was
            // already empty, even though nothing failed.
            int count = db.delete(CAMERA_TABLE_NAME, null, null);
            db.close();
            sqlHelper.close();

            if (count != 0) {
                result = true;
            }

            return result;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // uid is NOT NULL UNIQUE, which gives insertOrUpdateCameraData its replace-by-uid
            // behaviour. The bitmap column is the only one that may be null.
            String DATABASE_CREATE_CAMERA_TABLE =
                    "create table " + CAMERA_TABLE_NAME
                            + "( "
                            + KEY_NAME + " text(100)" + " not null, "
                            + KEY_UID + " text(100)" + " NOT NULL UNIQUE, "
                            + KEY_ACCOUNT + " text(100)" + " not null, "
                            + KEY_CAMERA_BITMAP + " text, "
                            + KEY_PASSWORD + " text(100)" + " not null" + ");";

            db.execSQL(DATABASE_CREATE_CAMERA_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // An upgrade drops the camera table and recreates it empty, so every saved camera is
            // lost when DATABASE_VERSION is raised.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + CAMERA_TABLE_NAME);
            onCreate(sqLiteDatabase);
        }
    }
}
