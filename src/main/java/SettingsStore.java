/*
 * Reads and writes the game's settings in a record store, opening it and closing it again around
 * each access. The first open of an empty store seeds records 1 to 3 from the defaults array and
 * record 4 from the platform locale. Public getters return a fixed fallback when access fails, and
 * setters ignore failures.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings kept in the "Settings_M8" record store. Record IDs 1 to 3 hold one byte each (vibration,
 * mode, level), and record 4 holds the language code.
 */
public final class SettingsStore {

    /**
     * Indexes 0 and 1 are the on and off bytes for vibration. Indexes 2 and 3 hold the mode and
     * level, which writeSetting overwrites, so a store seeded later starts from the last values
     * written.
     */
    private static final byte[] defaults={
        0x0054,
        0x0046,
        0x03,
        0x01
    };

    private static byte[] localeBytes;
    private static RecordStore store;

    static {
        store=null;
        localeBytes=null;
    }

    //opens rms, and writes defaults if it is empty
    private static void openStore() throws RecordStoreException {
        if(store == null){
            store=RecordStore.openRecordStore("Settings_M8",true);
        }

        if(store.getNumRecords() == 0){
            // In a new store, these records get IDs 1 to 4 in order: vibration on, mode, level,
            // then the language code.
            store.addRecord(defaults,0,1);
            store.addRecord(defaults,2,1);
            store.addRecord(defaults,3,1);
            localeBytes=defaultLocale();
            store.addRecord(localeBytes,0,localeBytes.length);
        }
    }

    private static void closeStore() throws RecordStoreException {
        if(store != null){
            store.closeRecordStore();
            store=null;
        }
    }

    private static byte[] defaultLocale() {
        // The first two characters of the platform locale are used, e.g. "en-US" gives "en";
        // without the property the code is "ru".
        String lang=System.getProperty("microedition.locale"); 
        String locale="ru";

        if(lang != null){
            locale=lang.substring(0,2);
        }

        return locale.getBytes();
    }

    //returns true if vibration (setting 1) is on
    public static boolean getVibration() {
        try{
            // Vibration counts as on only when record 1 equals the on byte; a failed read counts
            // as off.
            return(readSetting(1) == defaults[0]);
        }catch(Exception e){
            return false;
        }
    }

    //returns the stored level
    public static int getLevel() {
        try{
            // A failed read gives level 1, the initial seeded level.
            return readSetting(3);
        }catch(Exception e){
            return 1;
        }
    }

    //returns the stored mode
    public static int getMode() {
        try{
            return readSetting(2);
        }catch(Exception e){
            return 0;
        }
    }

    //returns the stored language code
    public static String getLocale() {
        String locale="ru";

        try{
            openStore();
            byte[] buffer;

            // A missing or empty record leaves "ru", and the return in finally also covers any
            // thrown exception.
            buffer=store.getRecord(4);

            if((buffer != null) && (buffer.length > 0)){
                locale=new String(buffer);
            }

            closeStore();
        }catch(RecordStoreException e){
        }catch(Exception e){
        }finally {
            return locale;
        }
    }

    public static void setVibration(boolean enabled) {
        try{
            writeSetting(1,enabled,1);
        }catch(Exception e){
        }
    }

    public static void setLevel(int level) {
        try{
            writeSetting(3,false,level);
        }catch(Exception e){
        }
    }

    public static void setMode(int mode) {
        try{
            writeSetting(2,false,mode);
        }catch(Exception e){
        }
    }

    private static void setLocale(String lang){
        try{
            openStore();

            byte[] buffer=lang.getBytes();
            store.setRecord(4,buffer,0,buffer.length);
            closeStore();
        }catch(RecordStoreException e){
        }catch (Exception e) {
        }
    }

    private static void writeSetting(int settingId,boolean settingValue,
                                     int settingLevel) throws RecordStoreException {
        openStore();

        switch(settingId){
        case 1:
            if(settingValue){
                store.setRecord(settingId,defaults,0,1);
            } else {
                store.setRecord(settingId,defaults,1,1);
            }

            break;

        case 2:
            // The cast keeps only the low 8 bits, e.g. 300 is stored as 44, and the value also
            // replaces the default used for seeding.
            defaults[2]=(byte)settingLevel;
            store.setRecord(settingId,defaults,2,1);
            break;

        case 3:
            defaults[3]=(byte)settingLevel;
            store.setRecord(settingId,defaults,3,1);
            break;

        default:
            closeStore();
            // The store is closed before an unknown ID raises IllegalArgumentException.
            throw new IllegalArgumentException("SettingsStore.setValue invalid id: " + settingId);

        }

        closeStore();
    }

    private static int readSetting(int settingId) throws RecordStoreException {
        byte[] buffer;
        openStore();

        switch(settingId){
        case 3:
        case 2:
        case 1:
            // A record that is not exactly one byte reads as 1; bytes are signed, so a stored 200
            // reads back as -56.
            byte result=1;
            buffer=store.getRecord(settingId);

            if((buffer != null) && (buffer.length == 1)){
                result=buffer[0];
            }

            closeStore();
            return result;

        default:
            closeStore();
            throw new IllegalArgumentException("SettingsStore.getValue invalid id: " + settingId);

        }
    }

    public static String toggleLocale(String loc){
        // Only "en" switches to "ru"; any other code becomes "en", and the result is stored before
        // it is returned.
        loc=loc.equals("en") ? "ru" : "en"; 
        setLocale(loc);
        return loc;
    }

    public static String getOnOffText(boolean state){
        return state?(LocaleStrings.getString("on")):
               (LocaleStrings.getString("off"));
    }

    public static String getLevelName(int level) {
        // Levels 1 to 3 map to the min, mid and max labels, 0 to off, and any other value to an
        // empty label.
        switch(level){
            case 1:
                return LocaleStrings.getString("min");
            case 2:
                return LocaleStrings.getString("mid");
            case 3:
                return LocaleStrings.getString("max");
            case 0:
                return LocaleStrings.getString("off");
            default:
                return "";
        }
    }

}
