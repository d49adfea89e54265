/*
 * Entry point of the launcher. main fetches a properties file over HTTP into ConfigFile and copies
 * its name, url, localPath, mainClass and resourse entries over the static defaults. The
 * constructor then creates the shared UpdateFile and shows StartInterface, which downloads the
 * files and launches the game using these static fields.
 */
package start;

import java.net.URL;

public class StartGame {
    /**
     * These defaults apply when the fetch fails. Assignments stop at the first key that throws, so
     * fields already assigned keep the fetched values.
     */
    public static String fileName = "gameroom.jar";
    public static String resourceName = "baccClientRes.jar";
    public static String farFileUrl = "http://203.0.113.134/app/download";
    public static String localFileDir = ".";
    public static String mainClass = "gameroom.App";
    
    public final static String configFileUrl = "http://203.0.113.130/app/download/gameroom.ini";
    public static UpdateFile uf;
    public static ConfigFile cf;
    StartInterface sinf;
    public StartGame() {
        // The UpdateFile starts out pointed at the main jar; StartInterface later switches it to
        // the resource file.
        uf=UpdateFile.getInstance(fileName,localFileDir,farFileUrl);
        sinf=new StartInterface(uf);
        sinf.setVisible(true);
    }

    public static void main(String[] args) {

      try {
    	  URL u = new URL(configFileUrl);
    	  cf = ConfigFile.getInstance();
    	  cf.loadLanguage(u.openConnection().getInputStream(), ConfigFile.LOAD_AGAIN_TYPE );
    	  
      // Key names must match the fetched file exactly, including "resourse".
      fileName = cf.getMessage("name");
      farFileUrl = cf.getMessage("url");
      localFileDir = cf.getMessage("localPath");
      mainClass = cf.getMessage("mainClass");
      resourceName = cf.getMessage("resourse");
      } catch (Exception ex) {
    	  ex.printStackTrace();
      }
      
      new StartGame();
    }

}
