/*
 * Keeps one local file in step with a file served over HTTP, downloading it in parallel byte
 * ranges when the remote modification time differs from the local one. The constructor checks the
 * local file and asks the server for the remote length and modification time. setUpdateListener
 * must be called before update, because each outcome of update and each progress step is reported
 * to that listener as an ActionEvent carrying one of the ACTION_ commands. update deletes the old
 * file, opens a RandomAccessFile and starts up to six DownLoadMission threads; each fetches its
 * own range and hands buffers to the synchronized write, which places them by offset, counts
 * bytes, reports percent changes and, when the count reaches the remote length, closes the file,
 * copies the remote timestamp onto it and reports completion.
 */
package gameroom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JOptionPane;

public class HttpUpdateFile   implements Serializable {

    /**
     * For ACTION_UPDATEGROW the event id carries the new percent; for the other commands it is 0.
     */
    public static String ACTION_UPDATECOMPLETE="updateComplete";//更新完成相应ID
    public static String ACTION_UPDATEERROR="updateError";//更新出错相应ID
    public static String ACTION_UPDATEGROW="updateGrow";//更新进度发生变化相应ID
    public static String ACTION_UPDATE_NOFAR_HASLOCAL="updateNoFarHasLocal";//远程地址没有更新文件，本地有相应文件ID

    /**
     * Events are fired on this without a null check, so it must be set before update or write
     * runs.
     */
    private ActionListener updatelistener;

    /**
     * Used for remote files of 10 KB or more; smaller files are fetched as one range.
     */
    private static final int splitCount=6;//下载文件的分段数
    /**
     * Opened by update and closed by write after the last byte; every download thread shares it,
     * which is why seek and write sit together inside the synchronized write.
     */
    public RandomAccessFile file;
    public String fileName="";//文件名
    public String farHttpUrl="";//远程文件所在路径
    public String localPath=".";
    public boolean hasOldFile=false;//本地是否有此文件
    public boolean hasFarFile=true;//远程是否有此文件
    public boolean openOldFileError=false;//打开更新的地址是否有错误

    public boolean isUpdated=false;//是否更新完成
    public boolean isUpdatedError=false;//是否更新过程中出现错误

    /**
     * Stays -1 when no local file exists, so it never equals a valid remote time and an update is
     * always needed then.
     */
    public long localFileModify=-1;//本地文件的修改时间
    public long farFileModify=-1;//远程文件的修改时间
    public long farFileLen=-1;//远程文件的长度
    /**
     * Summed across all threads inside write and compared with farFileLen to detect completion.
     */
    public long downLoadedLen=0;//已下载文件的长度

    public int updatePercent=0;/**<进度指示器的进度,表示本次更新的进度>*/

    public HttpUpdateFile() {
    }
    public HttpUpdateFile(String fileName, String farHttpUrl, String localPath){
        this.farHttpUrl=farHttpUrl;//远程文件所在路径
        this.fileName=fileName;
        this.localPath=localPath;

        // Both checks run only here; update relies on the flags and times they leave and does not
        // refresh them.
        checkLocalFile();//查看本地文件
        checkFarHttpFile();//查看远程文件
    }
    private  boolean checkLocalFile(){
        if(!localPath.equals("")){
            File dir=new File(localPath);
            if(!dir.exists()){
                dir.mkdir();
                hasOldFile=false;
            }else if(dir.isFile()){
                dir.mkdir();
                hasOldFile=false;
            }
        }
        // With an empty localPath this becomes "/"+fileName, an absolute path at the filesystem
        // root, which isInsideLocalPath also treats as the base.
        File temp=new File(localPath+"/"+fileName); //定义本地的文件
        // True only when nothing exists at that path; an existing directory of that name also
        // counts as an old file.
        if(!temp.exists()&&!temp.isFile()){
            hasOldFile=false;
        }else{
            localFileModify=temp.lastModified();
            hasOldFile=true;
        }//end else
        temp=null;
        return hasOldFile;
    }
    private  void checkFarHttpFile(){
        HttpURLConnection conn=null;
        try{
            System.out.println(this.farHttpUrl+"/"+fileName);
            URL httpUrl=new URL(farHttpUrl+"/"+fileName);
            conn=(HttpURLConnection)httpUrl.openConnection();

        }catch(Exception ex){
          ex.printStackTrace();
            JOptionPane.showMessageDialog(null,
                "遠程文件出錯！-->"+farHttpUrl+"/"+fileName);

          this.hasFarFile=false;
          return;
        }
        // getLastModified gives 0 without a Last-Modified header and getContentLength gives -1
        // when the length is unknown, so either one marks the remote file as missing.
        this.farFileModify=conn.getLastModified();//返回远程文件的最后修改时间
        this.farFileLen=conn.getContentLength();//获得文件的长度
        System.out.println("farFileLen:"+farFileLen);
        if(this.farFileModify<=0||this.farFileLen<0){
            this.hasFarFile=false;
            JOptionPane.showMessageDialog(null,"更新文件不存在！");
        }else this.hasFarFile=true;
        conn.disconnect();
        conn=null;
    }

    /**
     * Called from every DownLoadMission thread; synchronizing keeps one thread's seek from moving
     * the pointer before another's write and keeps the byte count consistent. Returns len, or -1
     * after reporting an error.
     */
    public synchronized int write(byte[] data,int len,long writeStart){
        int n=-1;
        try{
            this.file.seek(writeStart);
            this.file.write(data,0,len);
            n=len;
            downLoadedLen+=len;
        }catch(Exception ex){
            ex.printStackTrace();
            setUpdatedError();
        }
        // Whole percent of the file, e.g. 30720 of 61440 bytes gives 50; a growth event fires only
        // when that whole number changes.
        int curPercent=(int)(downLoadedLen*100/farFileLen);
        if(curPercent!=updatePercent){
            updatePercent=curPercent;
            updatelistener.actionPerformed(new ActionEvent(this,updatePercent,ACTION_UPDATEGROW));
        }
        // Completion is judged by the total bytes from all threads, not by each thread ending;
        // stamping the remote time on the file makes a later isNeedUpdate find the times equal.
        if(downLoadedLen>=farFileLen){
            try{
                file.close();
                File file=new File(localPath+"/"+fileName);
                file.setLastModified(farFileModify);
                file=null;
                System.out.println("down OK!");
                this.isUpdated=true;
            }catch(IOException ex){
                ex.printStackTrace();
            }

            // Outside the try, so completion is still reported when close throws.
            updatelistener.actionPerformed(new ActionEvent(this,0,ACTION_UPDATECOMPLETE));
        }
        return n;
    }
    /**
     * Any difference in time, older or newer, counts as needing an update, and an object that
     * already finished never downloads again.
     */
    private boolean isNeedUpdate(){
        if(hasFarFile==false||isUpdated)return false;
        else{
            System.out.println("local:"+localFileModify+"<->"+farFileModify+" is equal?->"+
                (localFileModify==farFileModify));
            if(localFileModify==farFileModify){
                System.out.println("is newest!");
                return false;
            }else{
                System.out.println("not newest!");
                return true;
            }
        }
    }

    public void update(){
    	 // Resetting the error flag and counters lets a second call start from zero.
    	 isUpdatedError = false;
    	 downLoadedLen=0;updatePercent=0;
        if(this.isNeedUpdate()==false){
        	
            // No remote and no local copy is an error; no remote but a local copy gets its own
            // command; otherwise the local copy matches and completion is reported without
            // downloading.
            if(!hasFarFile&&!hasOldFile){
                this.setUpdatedError();
                return;
            }else if(!hasFarFile&&hasOldFile){
                updatelistener.actionPerformed(new
                    ActionEvent(this,0,ACTION_UPDATE_NOFAR_HASLOCAL));
                return;
            }
            System.out.println("is newest!don't update!");
            updatelistener.actionPerformed(new
                ActionEvent(this,0,ACTION_UPDATECOMPLETE));
            return;
        }
        // The canonical check keeps a fileName with .. or separators from writing outside
        // localPath.
        if(!isInsideLocalPath()){
            setUpdatedError();
            return;
        }
        File tempFile=new File(localPath+"/"+fileName); //定义本地的文件
        // RandomAccessFile opens without truncating, so deleting first keeps stale bytes beyond
        // the new length out of the file.
        System.out.println("old delete-->"+tempFile.delete());
        tempFile=null;

        try{
            this.file=new RandomAccessFile(localPath+"/"+fileName,"rw");
        }catch(FileNotFoundException ex){
            ex.printStackTrace();
            setUpdatedError();
            return;
        }
        int count=splitCount;//分段数
        if(this.farFileLen<10*1024){//若远程文件小于10K则只有一个分段文件
            count=1;
        }
        // For 60005 bytes and 6 ranges, len is 10000 and mod 5: five ranges of 10000 and a last
        // one of 10005 starting at 50000; under 10240 bytes the single range is the whole file.
        long len=this.farFileLen/count;
        long mod = this.farFileLen % count;
        long startLocation=0;
        DownLoadMission[] dlm=new DownLoadMission[count];//若远程文件大于10K切割为6个文件
        for(int i=0;i<count;i++){
            if(i==count-1){
                len+=mod;
            }
            System.out.println("id:"+i+"-->start:"+startLocation+"|len:"+len);
            dlm[i]=new DownLoadMission(this,startLocation,len);
            // Threads are not joined; update returns at once and results arrive through the
            // listener.
            dlm[i].start();
            startLocation+=len;
        }
    }
    private boolean isInsideLocalPath(){
        try{
            File base=new File(localPath.equals("")?File.separator:localPath).getCanonicalFile();
            File target=new File(localPath+"/"+fileName).getCanonicalFile();
            String basePath=base.getPath();
            // The trailing separator stops a sibling such as dir2 from passing as inside dir.
            if(!basePath.endsWith(File.separator))basePath+=File.separator;
            return target.getPath().startsWith(basePath);
        }catch(IOException ex){
            ex.printStackTrace();
            return false;
        }
    }
    public void setUpdateListener(ActionListener listener){
        this.updatelistener=listener;
    }
    /**
     * Only sets the flag and notifies; running threads see the flag at their next loop check and
     * stop, and each failing thread sends its own error event.
     */
    public void setUpdatedError(){
        this.isUpdatedError=true;
        updatelistener.actionPerformed(new ActionEvent(this,0,ACTION_UPDATEERROR));
    }

    //文件下载的线程
    class DownLoadMission extends Thread{
        HttpUpdateFile huf;
        long missionLen=0,downLoaded=0,startLocation=0;
        int bufLen=1024;
        byte[]buf=new byte[bufLen];//每次1k
        boolean complete=false;
        HttpURLConnection conn=null;
        InputStream is=null;


        public DownLoadMission(HttpUpdateFile huf,long startLocation,long downLoadlength) {
            this.huf=huf;
            this.startLocation=startLocation;
            this.missionLen=downLoadlength;
            downLoaded=0;
        }
        public void run(){
            complete=false;
            try{
                URL url = new URL(
                    huf.farHttpUrl+"/"+huf.fileName);
                conn=(HttpURLConnection)url.openConnection();
                conn.setRequestProperty("User-Agent", "NetFox");
                /**
                 * 设置下载的起始位置
                 * 范围如 bytes=208434-
                 */
                conn.setRequestProperty("RANGE","bytes="+startLocation+"-");
                is=conn.getInputStream();
                // A 200 answer means the server ignored the range and sent the whole body, so the
                // bytes before startLocation are skipped to keep offsets aligned; a 206 answer
                // already starts there.
                if(conn.getResponseCode()==HttpURLConnection.HTTP_OK)is.skipNBytes(startLocation);
            }catch(IOException ex1){
                ex1.printStackTrace();
                huf.setUpdatedError();
                this.destroy();
                return;
            }
            int readLen=buf.length;
            int readed=0;
            downLoaded=0;
            // Ends when this range is complete or any thread has flagged an error.
            while(downLoaded<missionLen&&!huf.isUpdatedError){
                //若剩余未下载字节数小于readLen，只读取剩余部分
                if((missionLen-downLoaded)<readLen)
                    readLen=(int)(missionLen-downLoaded);
                try{
                    readed=is.read(buf,0,readLen);
                }catch(IOException ex){
                    ex.printStackTrace();
                    huf.setUpdatedError();
                    this.destroy();
                    return;
                }
                // Writes at the absolute file offset, so ranges from different threads may arrive
                // in any order.
                huf.write(buf,readed,startLocation+downLoaded);
                downLoaded+=readed;
            }//end while
            try{
                is.close();
                conn.disconnect();
            }catch(IOException ex2){
                ex2.printStackTrace();
            }
            complete=true;
            this.destroy();
        }
        /**
         * Drops this thread's references and disconnects; run returns right after calling it.
         */
        public void destroy(){
            is=null;
            if(conn!=null) try{conn.disconnect();}catch(Exception ex){}
            conn=null;
            buf=null;
            huf=null;
        }
    }
    /**
     * The listener prints each command and, for growth events, the percent from the event id.
     */
    public static void main(String args[]){
        HttpUpdateFile huf=new HttpUpdateFile("Neptunesetup.exe",
            "http://www.chinastock.com.cn/download",".");
        huf.setUpdateListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                System.out.println(e.getActionCommand()+(e.getActionCommand().equals(ACTION_UPDATEGROW)?" "+e.getID()+"%":""));
            }
        });
        huf.update();
    }

}
