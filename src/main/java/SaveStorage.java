/*
 * Persists one save string in record 1 of its own record store, using an open-once pattern with a
 * static cache. loadRecord opens the store and reads record 1, or writes the default string into
 * an empty store; it then caches the text in data and closes the store, and later calls return
 * data without touching storage. saveRecord encodes a string with writeUTF and overwrites record
 * 1, opening and closing the store around the write if none is open, then updates data. Errors are
 * printed or ignored rather than thrown to callers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class SaveStorage {
    /**
     * closeStore sets this to null. saveRecord checks it to decide whether to open the store
     * first, and ScoreSubmitForm also reads it.
     */
    static RecordStore store;
    static boolean loaded = false;
    static String data;
    
    private SaveStorage() {
    }
    
    /**
     * Called only when the store has no records, so the added record gets ID 1.
     */
    private static void writeDefaultRecord() {
        byte record[] = null;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            try {
                data = "A@0/B*0~C^0(D)0!E#0%F&0$::::::lv0";
                dataoutputstream.writeUTF(data);
                record = bytearrayoutputstream.toByteArray();
                dataoutputstream.close();
            } catch (IOException ioexception) {
                System.out.println(ioexception);
                throw new RecordStoreException();
            }
            store.addRecord(record, 0, record.length);
        } catch (RecordStoreException recordstoreexception) {
            closeStore();
            System.out.println(recordstoreexception);
        }
    }
   private static void openStore() {
        try {
            store = RecordStore.openRecordStore("1MegacityMadness_N240_320", true);
            // After the first successful load, opening only reattaches the store so saveRecord can
            // write.
            if(loaded)
              return;
            if(store.getNumRecords() == 0)
                writeDefaultRecord();
            else{
                byte record[] = null;
                if((record = store.getRecord(1)) != null){
            		try{
                		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
                		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                		data = datainputstream.readUTF();
                		datainputstream.close();
                		// An empty stored string is replaced by the default and saved back;
                		// because the store is open, saveRecord writes directly.
                		if(data.equals("")){
                			data = "A@0/B*0~C^0(D)0!E#0%F&0$::::::lv0";
                			saveRecord(data);
                		}
                	}
            		catch(IOException ioexception){
            		}
                }	
            }
            loaded = true;
        }catch(RecordStoreException recordstoreexception){
            System.out.println(recordstoreexception);
        }
   }
    
    
    private static void closeStore(){
    	if(store != null){
    		try{
    			store.closeRecordStore();
    		}
    		catch(RecordStoreException recordstoreexception){
    	   	}
    	   	store = null;
    	}
    }

    static void saveRecord(String s){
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
            if(store == null){
                openStore();
                store.setRecord(1, record, 0, record.length);
                closeStore();
                }
            else
            	store.setRecord(1, record, 0, record.length);
    	}
    	catch(RecordStoreException recordstoreexception){
  	   }
  	   // data is replaced whether or not the write succeeded.
  	   data = s;
    }
    
    static String loadRecord(){
    	if(!loaded){
    		openStore();
    		closeStore();
    	}
    	return data;
   }

}
