/*
 * Keeps two levels of three high-score places in the record store "hs.db", with each place stored
 * as a score record followed by a name record. Every public call checks level 1 to 2 and place 1
 * to 3, opens the store, reads or writes one record and closes the store again. Any exception is
 * swallowed, so reads fall back to 0 or "MASTER" and writes are dropped.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreStore {
    private ScoreStore() {
    }

    private static RecordStore store=null;

    /**
     * Opens or creates the store. When it holds no records, it seeds six score/name pairs of 0 and
     * "MASTER", which gives twelve records whose IDs alternate score, name.
     */
    private static void openStore() throws RecordStoreException, IOException {
        if (store==null) {
            store=RecordStore.openRecordStore("hs.db",true);
        }
        if (store.getNumRecords()==0) {
            byte[] score=intToBytes(0);
            ByteArrayOutputStream bout=new ByteArrayOutputStream();
            new DataOutputStream(bout).writeUTF("MASTER");
            byte[] name=bout.toByteArray();
            for (int i=0;i<6;i++) {
                store.addRecord(score,0,score.length);
                store.addRecord(name,0,name.length);
            }
        }
    }

    private static void closeStore() throws RecordStoreException {
        if (store!=null) {
            store.closeRecordStore();
            store=null;
        }
    }

    /**
     * Encodes a value as the 4 bytes written by DataOutputStream.writeInt; bytesToInt reads them
     * back.
     */
    private static byte[] intToBytes(int value) throws IOException {
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        new DataOutputStream(bout).writeInt(value);
        return bout.toByteArray();
    }

    private static int bytesToInt(byte[] bytes) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(bytes)).readInt();
    }

    //public methods go below:
    public static int getScore(int level, int place) {
        if (level<1 || level>2) {
            throw new IllegalArgumentException("Level of difficulty out of range: "+level);
        }

        if (place<1 || place>3) {
            throw new IllegalArgumentException("Place is out of range: "+place);
        }

        int score=0;
        try {
            openStore();
            // Scores sit at odd record IDs, (level-1)*6 + place*2 - 1; for example, level 2 place
            // 3 gives 6+6-1 = 11.
            score=bytesToInt(store.getRecord((level-1)*6+place*2-1));
            closeStore();
        } catch (Exception e){}
        return score;
    }

    public static void setScore(int level, int place, int scr) {
        if (level<1 || level>2) {
            throw new IllegalArgumentException("Level of difficulty out of range: "+level);
        }

        if (place<1 || place>3) {
            throw new IllegalArgumentException("Place is out of range: "+place);
        }

        try {
            openStore();
            byte[] score=intToBytes(scr);
            store.setRecord((level-1)*6+place*2-1,score,0,score.length);
            closeStore();
        } catch (Exception e){}
    }

    public static String getName(int level, int place) {
        if (level<1 || level>2) {
            throw new IllegalArgumentException("Level of difficulty out of range: "+level);
        }

        if (place<1 || place>3) {
            throw new IllegalArgumentException("Place is out of range: "+place);
        }

        String name="MASTER";
        try {
            openStore();
            // Each name follows its score at the next even ID; for example, level 1 place 2 gives
            // 4.
            byte[] record=store.getRecord((level-1)*3*2+place*2);
            name=new DataInputStream(new ByteArrayInputStream(record)).readUTF();
            closeStore();
        } catch (Exception e){}
        return name;
    }

    public static void setName(int level, int place, String topScorerName) {
        if (level<1 || level>2) {
            throw new IllegalArgumentException("Level of difficulty out of range: "+level);
        }

        if (place<1 || place>3) {
            throw new IllegalArgumentException("Number of place is out of range: "+place);
        }

        try {
            openStore();
            ByteArrayOutputStream bout=new ByteArrayOutputStream();
            // Written with writeUTF so that getName can read it back with readUTF.
            new DataOutputStream(bout).writeUTF(topScorerName);
            byte[] name=bout.toByteArray();
            store.setRecord((level-1)*3*2+place*2,name,0,name.length);
            closeStore();
        } catch (Exception e){}
    }

    /**
     * Copies one place into the next lower place and leaves the given place unchanged; place 3
     * does nothing. To insert at place 1, callers shift place 2 first and then place 1; in the
     * other order, place 1 would overwrite place 2 before place 2 reaches place 3.
     */
    public static void shiftDown(int level, int place) {
        if (place==3) {
            return;
        }

        setName(level,place+1,getName(level, place));
        setScore(level,place+1,getScore(level, place));
    }
}
