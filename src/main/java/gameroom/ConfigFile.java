/*
 * Holds one process-wide table of string keys to string values, filled from properties files or
 * streams and written back out as properties text. Callers reach it only through getInstance, so
 * every loader and saver shares the same entries. A load with LOAD_AGAIN_TYPE empties the table
 * first; any other type merges, with new values replacing old ones under the same key. Each load
 * and save closes the stream it was given, and errors are printed rather than thrown.
 */
package gameroom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * 使用Properties类进行文件读取处理的类，支持从文件和流中读取
 */
public class ConfigFile
{
    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static final ConfigFile instance=new ConfigFile();

    /**
     *再次读取方式默认为覆盖，见loadLanguage方法
     */
    public static final int LOAD_AGAIN_TYPE=0;
    /**
     *再次读取方式为在原有文件基础上添加，见loadLanguage方法
     */
    public static final int ADD_LOAD_TYPE=1;

    /**
     * Hashtable rejects null keys and values, so setMessage with a null argument throws
     * NullPointerException.
     */
    private Hashtable map_language=new Hashtable();

    private ConfigFile()
    {
    }

    public static ConfigFile getInstance(){
        return instance;
    }
    /**
     * 读取指定的配置文件
     * @param in 配置文件的输入流对象
     * @param loadType 加载方式：LOAD_AGAIN_TYPE = 再次读取时覆盖，
     *  ADD_LOAD_TYPE = 再次读取时原有基础上追加
     */
    public void loadLanguage(InputStream in,int loadType)
    {
        // A null stream returns before the clear, so the existing entries survive.
        if(in==null)return;
        if(loadType==LOAD_AGAIN_TYPE)map_language.clear();

        Properties p=new Properties();
        try{
            p.load(in);
            Enumeration enumer=p.propertyNames();
            while(enumer.hasMoreElements()){
                String index=enumer.nextElement().toString();
                String value=p.getProperty(index);
                // Entries are copied only after p.load finishes, so with LOAD_AGAIN_TYPE a parse
                // failure leaves the table empty rather than partly filled.
                map_language.put(index,value);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            try{
                if(in!=null)in.close();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * 读取指定的配置文件
     * @param file 配置文件对象
     * @param loadType 加载方式：LOAD_AGAIN_TYPE = 再次读取时覆盖，
     *  ADD_LOAD_TYPE = 再次读取时原有基础上追加
     */
    public void loadLanguage(File file,int loadType)
    {
        if(file==null||!file.exists())return;
        if(loadType==LOAD_AGAIN_TYPE)map_language.clear();

        Properties p=new Properties();
        InputStream in=null;
        try{
            in=new FileInputStream(file);
            p.load(in);
            Enumeration enumer=p.propertyNames();
            while(enumer.hasMoreElements()){
                String index=enumer.nextElement().toString();
                String value=p.getProperty(index);
                map_language.put(index,value);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            try{
                if(in!=null)in.close();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
    /**
     * 保存当前内存中的配置内容到指定的文件file中
     * @param file 配置文件对象
     */
    public void saveLanguage(File file)
    {
        try{
            // Appending is off, so an existing file is truncated; if it cannot be opened, the
            // error is printed and nothing is written.
            saveLanguage(new FileOutputStream(file,false));
        }catch(FileNotFoundException ex){
            ex.printStackTrace();
        }
    }
    /**
     * 保存当前内存中的配置内容到指定的文件out中
     * @param out 配置文件的输出流对象
     */
    public void saveLanguage(OutputStream out)
    {
        Enumeration allKey=map_language.keys();
        Properties p=new Properties();
        while(allKey.hasMoreElements()){
            String key=allKey.nextElement().toString();
            String value=map_language.get(key).toString();
            p.setProperty(key,value);
        }
        // Properties.save writes the empty header comment and a date line, then the entries, and
        // ignores write errors.
        p.save(out,"");
        try{out.close();}catch(IOException ex){}
        p.clear();
    }
    public String getMessage(String index)
    {
        // A key not in the table makes get return null, so this throws NullPointerException;
        // GameConfigFile relies on catching it to detect missing entries.
        return map_language.get(index).toString();
    }
    public void setMessage(String key,String value)
    {
        map_language.put(key,value);
    }
    public void removeMessage(String key)
    {
        map_language.remove(key);
    }
}
