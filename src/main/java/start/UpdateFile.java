/*
 * Brings a local file in line with a copy served over HTTP: when their last-modified times differ
 * by two seconds or more, it downloads the remote file in parallel byte ranges and overwrites the
 * local one. update runs checkLocalFile, checkFarFile and getFarFile in that order, then clears
 * the file settings, so each run needs getInstance or setUpdateInfo first. getFarFile starts
 * GetFile threads that each read one range into memory. It waits on lock until the static counter
 * getted climbs back to zero or a thread clears isUpdated, then writes the parts in index order.
 * Progress goes through fireUpdateEvent to an optional listener and progress bar.
 */
package start;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class UpdateFile {

	/**
	 * Number of download threads for files of at least splitCount*unit bytes; unit is also the
	 * most bytes asked for per read.
	 */
	private static final int splitCount = 5;
	private static final int unit = 1024;
	/**
	 * 要更新的并且在目录内唯一的文件
	 */
	private String fileName = "gameroom.exe";
	/**
	 * 远程文件的路径
	 */
	private String farFileUrl = "http://updates.example/app/download";
	/**
	 * 本地文件的存放路径
	 */
	private String localFileDir = "c:";
	/**
	 * 本地的文件
	 */
	private File localFile;
	/**
	 * 远程的文件
	 */
	private URL farFile;
	/**
	 * 远程文件的大小
	 */
	private int farLen = 0;

	/**
	 * Millisecond timestamps compared in getFarFile; farFileModify comes from the HTTP
	 * Last-Modified header.
	 */
	private long farFileModify = 0;
	private long localFileModify = 0;
	private ActionListener updatelistener;

	private boolean hasOldFile = false;
	private boolean hasNewFile = false;
	private boolean isUpdated = false;
	private boolean isTheSame =  false;

	private UpdateFile(){

	}

	/**
	 * One shared instance; every getInstance call reuses it and resets its settings and flags.
	 */
	private static UpdateFile uf;
	public static UpdateFile getInstance( String fileName,
			String fileDir,
			String farFileUrl){
		if(null == uf)
			uf = new UpdateFile();

		uf.setUpdateInfo(fileName, fileDir ,farFileUrl);

		return uf;
	}

	/**
	 * Returns true only when a new copy was downloaded and fully written; throws if the settings
	 * were cleared by an earlier run and not set again.
	 */
	public boolean update(){
		if(fileName == null)
			throw new RuntimeException("not ini file info! update error!");

		this.checkLocalFile();

		this.checkFarFile();

		this.getFarFile();

		// Clearing these means a second update without new settings hits the exception above.
		fileName  = null;
		localFileDir  = null;
		farFileUrl  = null;

		// hasOldFile is also set after a successful download, so the bar is filled whenever a
		// local copy now exists.
		if(null != jpb){
			if(hasOldFile){
				jpb.setValue(jpb.getMaximum());
				try{
					jpb.updateUI();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}

		return isUpdated;
	}

	/**
	 * Writes through the shared instance uf rather than this, so it must follow getInstance.
	 */
	public void setUpdateInfo(String fileName,
			String fileDir,
			String farFileUrl){
		uf.fileName  	  = fileName;
		uf.localFileDir   = fileDir;
		uf.farFileUrl	  = farFileUrl;

		uf.hasOldFile     = false;
		uf.hasNewFile     = false;
		uf.isUpdated	  = false;
		this.isTheSame = false;
	}

	public String getFilePath(){
		if(localFile != null)
			return localFile.getAbsolutePath();
		else
			return null;
	}

	private void checkLocalFile(){
		// An empty directory skips creation, and the path built below then starts with a slash;
		// mkdir creates only the last directory level.
		if(!this.localFileDir.equals("")){
			File dir = new File(this.localFileDir);

			if(!dir.exists()){
				dir.mkdir();
				hasOldFile = false;
			}
			else if(dir.isFile()){
				dir.mkdir();
				hasOldFile = false;
			}
		}

		localFile = new File(localFileDir+"/"+this.fileName);
		if(!localFile.exists()){
			hasOldFile = false;
		}
		else{
			localFileModify = localFile.lastModified();
			hasOldFile = true;
		}
	}

	private void checkFarFile(){
		try{
			farFile = new URL(this.farFileUrl +"/"+this.fileName);
		}catch(MalformedURLException ex){
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null,"遠程文件路徑出錯！-->"+this.farFileUrl +"/"+this.fileName);
			hasNewFile = false;
			return;
		}

		HttpURLConnection conn = null;

		try{
			conn = (HttpURLConnection)farFile.openConnection();
		}catch(IOException ex1){
			ex1.printStackTrace();
			JOptionPane.showMessageDialog(null,"連接遠程文件出錯！");
			hasNewFile = false;
			return;
		}

		// The connection opens on the first header read; an unknown date gives 0 and an unknown
		// length gives -1, which the check below treats as no update.
		this.farFileModify = conn.getLastModified();

		this.farLen	  = conn.getContentLength();

		System.out.println("farLen:"+farLen);

		if(this.farFileModify <= 0 || this.farLen < 0){
			hasNewFile = false;
			JOptionPane.showMessageDialog(null,"更新文件不存在！");
		}
		else
			hasNewFile  = true;

		conn.disconnect();
		conn = null;
	}

	public boolean hasOldFile(){
		return hasOldFile;
	}

	public boolean hasNewFile(){
		return hasNewFile;
	}

	/**
	 * Starts at minus the part count; each finished thread adds one, so zero means every part is
	 * in.
	 */
	private static int getted = 0;
	private void getFarFile(){
		System.out.println("old:"+new Date(this.localFileModify));
		System.out.println("new:"+new Date(this.farFileModify));

		// Uses the absolute difference, so a local file newer than the remote one also triggers a
		// download; with local 10000 and remote 11500 the gap of 1500 ms skips it.
		if(this.hasNewFile() && (Math.abs(localFileModify - farFileModify)>= 2*1000)){ //更新文件存在

			isUpdated = true;
			if(null != jpb){
				jpb.setValue(0);
				jpb.setMaximum(farLen);
				try{
					jpb.updateUI();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			int count = splitCount;
			// With farLen 12347 and 5 parts, len is 2469 and mod 2; the last part gets 2471 bytes,
			// and the parts start at 0, 2469, 4938, 7407 and 9876. A 3000-byte file is read by one
			// thread.
			if(farLen < unit*splitCount) count = 1; //若文件小于5k 用一个线程接受

			int len = farLen/count; //分成splitCount份以后最新每份的长度
			int mod = farLen%count; //若有剩余的字节则最后一个线程取完
			int star = 0;
			getted = -count;

			GetFile gf[] = new GetFile[count];

			long curTime = System.currentTimeMillis();
			this.downLen = 0;
			for(int i=0;i<count;i++){
				if(i == count -1) len += mod; //统计最后一部分的最后
				gf[i] = new GetFile(this,star,len,this.farFile,i);
				gf[i].start();
				star+= len;
			}

			// Both a failing thread and the last finishing thread call unLock; the loop re-checks
			// the condition after each wake-up.
			synchronized (lock) {
				try{
					while(getted < 0 && isUpdated) lock.wait();
				}catch(InterruptedException ex){
					ex.printStackTrace();
				}
			}

			System.out.println("spend time:"+(System.currentTimeMillis()-curTime));
			if(!isUpdated) return;
			FileOutputStream fos = null;

			try{
				fos = new FileOutputStream(this.localFile);
			}catch(FileNotFoundException ex1){
				ex1.printStackTrace();
				isUpdated = false;
				return;
			}

			// Parts are written in index order so the ranges join back into the original byte
			// order.
			for(int i = 0 ;i<gf.length;i++){
				byte data[] = gf[i].getData();
				System.out.println("data:"+data.length);
				try{
					fos.write(data);
				}catch(IOException ex2){
					isUpdated = false;
					ex2.printStackTrace();
				}
			}
			try{
				fos.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			if(!isUpdated) return;

			hasOldFile = true;
			// Stamping the remote time onto the local file makes the next check see a zero gap and
			// skip the download.
			localFile.setLastModified(farFileModify);
			System.out.println("OK:"+downLen);
			isUpdated = true;
		}
		else{
			isUpdated = false;
			System.out.println("not exist file or is new version!");
		}
	}

	/**
	 * notify needs the monitor, which the synchronized method holds; it wakes the one waiting
	 * updater.
	 */
	class Lock{
		public synchronized void unLock(){
			notify();
		}
	}
	Lock lock = new Lock();
	/**
	 * Bytes received by all threads together; reset before the threads start and shown on the
	 * progress bar.
	 */
	int downLen = 0;

        /**
         * Downloads one byte range into its own array; if its temp file in the working directory
         * cannot be opened, the whole process exits.
         */
        static class GetFile extends Thread{
            int begin,length;
            URL httpUrl;
            InputStream is = null;
            byte data[];
            File tempFile;
            int index = 0;
            FileOutputStream fout;
            FileInputStream fin;
            BufferedOutputStream bos;
            final int bufferSize = 32*1024;//设置32K为一个缓冲单元
            private final UpdateFile outer;
            public GetFile(UpdateFile outer,int begin,int length,URL httpUrl,int id){
                this.outer = outer;
                this.begin = begin;
                this.length = length;
                this.httpUrl = httpUrl;
                // The whole part is held in memory, sized exactly to its range.
                this.data = new byte[length];
                this.index = id;
                this.tempFile = new File("temp"+id);
                try{
                    this.fout = new FileOutputStream(this.tempFile);
                }catch(FileNotFoundException ex){
                    System.out.println("write error!");
                    ex.printStackTrace();
                    System.exit(0);
                }
                bos = new BufferedOutputStream(this.fout,bufferSize);
            }
            public void run(){
                HttpURLConnection conn = null;

                try{
                	conn = (HttpURLConnection)this.httpUrl.openConnection();
                	conn.setRequestProperty("User-Agent", "NetFox");
                	// Asks for everything from begin onward; the read loop stops after length
                	// bytes. If the server ignores the range and answers 200 with the full body,
                	// skipNBytes drops the first begin bytes; a 206 reply already starts at begin.
                	conn.setRequestProperty("RANGE", "bytes="+begin+"-");
                	conn.setRequestProperty("GET","/"+this.outer.fileName+" HTTP/1.1");
                	conn.setRequestProperty("Accept", "*/*");
                	conn.setRequestProperty("Connection", "Keep-Alive");
                    System.out.println("before getis!");
                    this.is = conn.getInputStream();
                    if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) this.is.skipNBytes(begin);
                    System.out.println("getted is!");
                }catch(IOException ex1){
                    ex1.printStackTrace();
                    this.outer.isUpdated  = false;
                    this.outer.lock.unLock();
                    return;
                }

                try{
                    int get = 0;
                    int temp = 0;

                    // Reads up to unit bytes at a time, reports progress after each chunk, and
                    // stops early once any thread has cleared isUpdated; an early end of stream
                    // counts as failure.
                    while(get < this.length ){
                        if(!this.outer.isUpdated)
                            break;
                        temp = this.length-get;
                        if(temp > unit) temp = unit;

                        temp  = is.read(this.data,get,temp);
                        if(temp == -1) throw new EOFException();
                        get+= temp;

                        this.outer.downLen+=temp;
                        this.outer.fireUpdateEvent();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    this.outer.isUpdated = false;
                    this.outer.lock.unLock();
                    return;
                }finally{
                    try{
                        this.is.close();
                        conn.disconnect();
                    }catch(Exception ex){

                    }
                    this.httpUrl = null;
                }

                // A thread stopped by another's failure does not count itself as finished.
                if(!this.outer.isUpdated){
                    return;
                }

                synchronized(this.outer.lock){
                    getted ++;
                    // the last finished thread wakes up the waiting updater
                    if(getted == 0){
                        this.outer.lock.unLock();
                        this.outer.isUpdated = true;
                    }
                }

            }

            /**
             * Hands the array to the caller and drops its own reference, so a second call returns
             * null.
             */
            public byte[] getData(){
            	byte ret[] = data;
                data = null;
                return ret;
            }
        }

        public int getDownSize(){
            return this.downLen;
        }

        /**
         * Runs on the download threads, so the listener and progress bar are updated from worker
         * threads.
         */
        private void fireUpdateEvent(){
            if(null != this.updatelistener){
                    this.updatelistener.actionPerformed(new ActionEvent(this,0,"update",0));
            }

            if(null != jpb){
            	jpb.setValue(this.downLen);
            	// Prints the fraction done; 6000 of 12000 bytes prints 0.5.
            	System.out.println("per "+(jpb.getValue()/(jpb.getMaximum(  )*1.0)));
            }
        }
        public void setUpdateListener(ActionListener l){
            this.updatelistener = l;
        }

        private JProgressBar jpb;
        /**
         * Also turns on the border and the percentage text.
         */
        public void setProgressBar(JProgressBar jpb){
        	this.jpb = jpb;
        	jpb.setBorderPainted(true);
        	jpb.setStringPainted(true);
        }

        /**
         * Runs with the field defaults and bypasses getInstance, so the shared instance stays
         * unset.
         */
        public static void main(String arg[]){
            UpdateFile uf = new UpdateFile();
            uf.update();
            uf = null;
        }
}
