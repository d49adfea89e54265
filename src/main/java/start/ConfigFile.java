/*
 * Holds one shared key-to-value table filled from properties-format text, read either from a
 * stream or from a file. The loadType argument decides whether a load replaces the table
 * (LOAD_AGAIN_TYPE clears it first) or adds to it (any other value). When keys repeat, later loads
 * overwrite earlier values. getMessage reads values by key. StartGame uses it to read its launcher
 * settings.
 */
package start;

import java.util.HashMap;

public class ConfigFile {
    private static final ConfigFile instance=new ConfigFile();
    public static final int LOAD_AGAIN_TYPE=0;
    public static final int ADD_LOAD_TYPE=1;
    
    /**
     * Filled only from Properties, so keys and values are Strings.
     */
    private HashMap map_language=new HashMap();
    
    private ConfigFile(){
    }

	    public static ConfigFile getInstance(){
        return instance;
    }
	    
    /**
     * 載入語言檔
     * @param in java.io.InputStream
     * @param loadType int
     */
    public void loadLanguage(java.io.InputStream in, int loadType){
    	// A null stream returns before clearing, so even LOAD_AGAIN_TYPE keeps the existing
    	// entries.
    	if( in == null )
    		return;
    	
         if( loadType == LOAD_AGAIN_TYPE ){
             // Clearing comes before parsing, so a reload whose parse fails leaves the table
             // empty; nothing is copied until Properties.load succeeds.
             map_language.clear();
         }
         
         java.util.Properties p=new java.util.Properties();
         
         try{
             
        	 p.load(in);
             
        	 java.util.Enumeration enumer = p.propertyNames();
             while( enumer.hasMoreElements() ){
                 String index = enumer.nextElement().toString();
                 String value = p.getProperty(index); 
                 
                 // Under ADD_LOAD_TYPE, a repeated key replaces the older value.
                 map_language.put(index,value);
             }
             
         }
         catch(Exception ex){
             ex.printStackTrace();
         } finally {
        	 // The stream is closed here even though the caller opened it.
        	 try {
				if ( in != null )
					in.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
         }
    }
    /**
     * 載入語言檔
     * @param file java.io.File
     * @param loadType int
     */
    public void loadLanguage(java.io.File file, int loadType){
        // A missing file returns before clearing, so the old table survives.
        if( file == null || !file.exists() ) return;
        
        if( loadType == LOAD_AGAIN_TYPE ){
            map_language.clear();
        }
        
        java.io.InputStream in = null;
        java.util.Properties p=new java.util.Properties();
        
        try{
            in = new java.io.FileInputStream(file);
            p.load(in);
            java.util.Enumeration enumer = p.propertyNames();
            while( enumer.hasMoreElements() ){
                String index = enumer.nextElement().toString();
                String value = p.getProperty(index); 
                
                map_language.put(index,value);
            }
            
        }
        catch(Exception ex){
            ex.printStackTrace();
        } finally {
       	 try {
				if ( in != null )
					in.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
        }
   }
   
   /**
    * 取得索引值的訊息內容
    * @param index String
    * @return String
    */
   public String getMessage(String index){
       // A key that is not present makes get return null, so toString throws NullPointerException
       // here.
       return map_language.get(index).toString();
   }
}
