/*
 * Reads the description of a downloadable game package: jar name, main class, remote and local
 * paths, and a numbered list of resource files. The constructor takes the remote address of that
 * description from the bundled gameroom/config.properties resource, loaded into the shared
 * ConfigFile table. load then fetches the description over the network, falls back to a local copy
 * named after the last segment of the address, copies the fields out, and saves the table as that
 * local copy. Because the ConfigFile instance is shared, each load replaces what the table held
 * before.
 */
package gameroom;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * 游戏配置文件类，读取游戏Jar文件、主类、下载路径、本地路径及资源文件列表
 */

public class GameConfigFile
{
    //定义配置文件的URL
    public static String configFileUrl= "http://files.example/app/download/bacc/bacc.ini";

    private String jarFile;//游戏Jar文件名称
    private String mainClass;//游戏主类的完整包名称
    private String downLoadUrl;//游戏下载相对路径
    private String localPath;//下载到本地的相对路径
    private int resCount;

    private Vector resFiles = new Vector();//必须下载的所有资源文件集合
    /**
     * Static, so every GameConfigFile works on the same ConfigFile singleton.
     */
    public static ConfigFile cf=ConfigFile.getInstance();
    public File localFile;

    public GameConfigFile() {
        try {
            InputStream in=this.getClass().getClassLoader().getResourceAsStream(
                "gameroom/config.properties");
            cf.loadLanguage(in,ConfigFile.LOAD_AGAIN_TYPE);
            // A missing resource gives a null stream that loadLanguage ignores, so this getMessage
            // throws and the process ends after the dialog.
            configFileUrl=cf.getMessage("configFileUrl");

        }catch(Exception ex){
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null,"配置文件读取出错！程序将退出！");
            System.exit(0);
        }
    }


    public  boolean load(){
        // The text after the last slash becomes a file name in the working directory, e.g. an
        // address ending /dir/game.ini gives game.ini; with no slash, lastIndexOf is -1 and the
        // whole string is used.
        this.localFile=new File(configFileUrl.substring(configFileUrl.lastIndexOf("/")+1,
            configFileUrl.length()));

        try{
            URL u=new URL(configFileUrl);
            cf=ConfigFile.getInstance();
            // Only a failure to open the connection, including a malformed address, reaches the
            // catch, since loadLanguage handles its own read errors.
            cf.loadLanguage(u.openConnection().getInputStream(),ConfigFile.LOAD_AGAIN_TYPE);
        }catch(Exception ex){
            ex.printStackTrace();
            try{
                // If the local copy is absent, loadLanguage returns without clearing, so the table
                // keeps its earlier entries.
                cf.loadLanguage(this.localFile,ConfigFile.LOAD_AGAIN_TYPE);
            }catch(Exception ex3){
                ex3.printStackTrace();
            }
        }
        try{
            this.jarFile=cf.getMessage("jar");
            this.mainClass=cf.getMessage("mainClass");
            this.downLoadUrl=cf.getMessage("url");
            this.localPath=cf.getMessage("localPath");
            // A missing resCount or a non-numeric value throws to the outer catch, so load returns
            // false and the cache is not rewritten.
            resCount=Integer.parseInt(cf.getMessage("resCount"));
            for(int i=0;i<resCount;i++){
                try{
                    // Keys are one-based: resCount 3 reads res1, res2, res3; a missing one throws
                    // in this inner try and is skipped, so the list can be shorter than resCount.
                    String file=cf.getMessage("res"+(i+1));
                    if(file!=null)
                        resFiles.add(file);
                }catch(Exception ex2){
                    ex2.printStackTrace();
                }
            }
            // Reached only after every field was read, and overwrites the cache even when the
            // table came from that same file.
            cf.saveLanguage(this.localFile);
        }catch(Exception ex1){
            ex1.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * 返回下载部署路径
     *
     * @return String
     */
    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public String getJarFile(){
        return jarFile;
    }

    public String getMainClass(){
        return mainClass;
    }
    /**
     * 返回本地存放的目标路径
     *
     * @return String
     */
    public String getLocalPath() {
        return localPath;
    }
    /**
     * 获得所有需要下载的资源文件列表
     *
     * @return Vector
     */
    public Vector getAllDownLoadFiles() {
        // Returns the field itself, so changes made by a caller show up here.
        return resFiles;
    }
    /**
     * 获得所有实体信息
     *
     * @return String
     */
    public String toString() {
        StringBuffer sb=new StringBuffer();
        sb.append("url:");
        sb.append(downLoadUrl);
        sb.append("\nlocalPath:");
        sb.append(localPath);
        sb.append("\njar:");
        sb.append(jarFile);
        sb.append("\nmainClass:");
        sb.append(mainClass);
        sb.append("\nresCount:");
        sb.append(resCount);

        for(int i=0;i<resFiles.size();i++){
            sb.append("\n   "+i+"->");
            sb.append(resFiles.get(i));
        }
        return sb.toString();
    }
    public static void main(String args[])
    {
        GameConfigFile gf=new GameConfigFile();
        System.out.println("configFileUrl:"+configFileUrl);
        if(gf.load()){
            System.out.println(gf);
        }else System.out.println("load false!");
    }
}
