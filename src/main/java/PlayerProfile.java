/*
 * Keeps one player profile string in record 1 of a record store and parses it into level, points,
 * email and country fields. loadProfile opens the store once: it reads record 1, or writes a
 * default when the store is empty, caches the text in the static profileData and closes the store,
 * and later calls return the cache. parseProfile splits a string on '@', '/' and '*', and
 * saveProfile joins the fields back with the same separators and rewrites record 1. The store and
 * cache are static and shared by every instance, while the parsed fields belong to each instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PlayerProfile {
    
    /**
     * Null whenever the store is closed. writeProfileRecord checks this to decide whether to open
     * and close the store around its write.
     */
    static RecordStore profileStore;
    static boolean profileLoaded = false;
    static String profileData;
    
    public PlayerProfile(MegacityMadness_N60 midlet) {
    }
    
    /**
     * Runs only on an empty store, so the added record gets ID 1, which is the ID getRecord(1) and
     * setRecord(1) rely on.
     */
    private static void writeDefaultProfile() {
        byte record[] = null;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            try {
                profileData = "0@0/0*0";
                dataoutputstream.writeUTF(profileData);
                record = bytearrayoutputstream.toByteArray();
                dataoutputstream.close();
            } catch (IOException ioexception) {
                throw new RecordStoreException();
            }
            profileStore.addRecord(record, 0, record.length);
        } catch (RecordStoreException recordstoreexception) {
            // If the add fails, the store is closed and profileData still holds the default text.
            closeProfileStore();
        }
    }

   private static void openProfileStore() {
        try {
            profileStore = RecordStore.openRecordStore("Enranpture", true);
            // After the first load, this only reattaches the store so writeProfileRecord can call
            // setRecord.
            if(profileLoaded)
              return;
            if(profileStore.getNumRecords() == 0)
                writeDefaultProfile();
            else{
                byte record[] = null;
                if((record = profileStore.getRecord(1)) != null){
            		try{
                		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
                		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                		profileData = datainputstream.readUTF();
                		datainputstream.close();
                		// An empty stored string is replaced by the default and written back while
                		// the store is open.
                		if(profileData.equals("")){
                			profileData = "0@0/0*0";
                			writeProfileRecord(profileData);
                		}
                	}
            		catch(IOException ioexception){
            		}
                }	
            }
            profileLoaded = true;
        }catch(RecordStoreException recordstoreexception){
        }
   }
    
    
    private static void closeProfileStore(){
    	if(profileStore != null){
    		try{
    			profileStore.closeRecordStore();
    		}
    		catch(RecordStoreException recordstoreexception){
    	   	}
    	   	profileStore = null;
    	}
    }

    private static void writeProfileRecord(String s){
    	byte record[] = null;
    	try{
    		try{
    			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
    			dataoutputstream.writeUTF(s);
    			record = bytearrayoutputstream.toByteArray();
    			dataoutputstream.close();
    		}
    		catch(IOException ioexception){
    	   	throw new RecordStoreException();
            }
            if(profileStore == null){
            	openProfileStore();
            	profileStore.setRecord(1, record, 0, record.length);
            	closeProfileStore();
            }
            else
            	profileStore.setRecord(1, record, 0, record.length);
    	}
    	catch(RecordStoreException recordstoreexception){
  	   }
  	   // The cache is replaced whether or not the write succeeded.
  	   profileData = s;
    }
    
    static String loadProfile(){
    	if(!profileLoaded){
    		openProfileStore();
    		closeProfileStore();
    	}
    	return profileData;
   }

    int level;
    int points;
    String email;
    String country;
    String serialized;
    // Record format: level@points/email*country
    final void parseProfile(String s){
      // Example: "3@120/a*b" gives level 3, points 120, email "a" and country "b"; the default
      // "0@0/0*0" gives zeros and "0" strings.
      level = Integer.parseInt(s.substring(0, s.indexOf('@')));
      points = Integer.parseInt(s.substring(s.indexOf('@') + 1, s.indexOf('/')));
      email = s.substring(s.indexOf('/') + 1, s.indexOf('*'));
      country = s.substring(s.indexOf('*') + 1, s.length());
    }
    
    /**
     * Writes the four fields in the order parseProfile reads them, and also updates the shared
     * cache through writeProfileRecord.
     */
    final void saveProfile(){
      serialized = new String();
      serialized = serialized + level +"@";
      serialized = serialized + points +"/";
      serialized = serialized + email +"*";
      serialized = serialized + country;
      writeProfileRecord(serialized);
    }

    Image avatar;
    int unlocked;
    
}
