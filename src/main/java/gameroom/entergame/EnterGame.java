/*
 * Shows a small progress window that downloads the configured main jar and then each file on the
 * configuration's download list, one at a time, and finally loads and constructs the game's main
 * class from the local jar. The constructor builds the window and calls iniGame, which loads the
 * shared configuration into gf and starts the first HttpUpdateFile. Each HttpUpdateFile reports
 * back through actionPerformed with a command string. Every completion advances curUpdateCount and
 * starts the next download. When the list runs out, or no remote file exists, a Start thread calls
 * enterGame and hides the window.
 */
package gameroom.entergame;

import gameroom.GameConfigFile;
import gameroom.HttpUpdateFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public class EnterGame extends JFrame implements ActionListener
{
  /**
   * Set once in iniGame and read later by actionPerformed and enterGame, so iniGame must run
   * before any update event or launch.
   */
  public static GameConfigFile gf;
  HttpUpdateFile hUpdateFile;
  /**
   * Index into gf.getAllDownLoadFiles() of the file now downloading; it is -1 while the main jar
   * downloads, so the first completion moves it to 0.
   */
  int         curUpdateCount=0;//當前更新文件
  JProgressBar jProgressBar1 = new JProgressBar();
  JButton jbtCancel = new JButton();
  JPanel jPanel1 = new JPanel();
  private int updateFileCount=2;

  public EnterGame()
  {
    try
    {
      // The window is built before iniGame so the listener registered there has a progress bar and
      // title to update.
      jbInit();

      this.iniGame();


    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    // The window's close button does nothing; only Cancel ends the process.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    this.setResizable(false);
    this.setSize(new Dimension(350, 90));
    this.setState(Frame.NORMAL);
    this.setTitle("檢查新版本");
    jbtCancel.setFont(new Font("Dialog", Font.PLAIN, 14));
    jbtCancel.setText("取  消");
    jbtCancel.addActionListener(new EnterGame_jbtCancel_actionAdapter(this));
    jPanel1.setLayout(new BorderLayout());
    jProgressBar1.setFont(new Font("Dialog", Font.PLAIN, 15));
    jProgressBar1.setBorder(BorderFactory.createLineBorder(Color.black));
    jProgressBar1.setStringPainted(true);

    jPanel1.add(jProgressBar1);
    this.getContentPane().add(jPanel1, BorderLayout.CENTER);
    this.getContentPane().add(jbtCancel,BorderLayout.SOUTH);
    // Centering reads the current size, so it must follow setSize.
    SetScreenCenter(this);
    this.setVisible(true);
  }

//  更新遊戲
  public static void main(String[] args)
  {
    EnterGame eg=new EnterGame();
    eg.setVisible(true);
  }

  void jbtCancel_actionPerformed(ActionEvent e)
  {
    System.exit(0);
  }

  //開始更新檔案
  private void iniGame()
  {
    //載入設定檔
    gf=new GameConfigFile();
    if (!gf.load()){
      // With no configuration there is nothing to download or launch, so the process ends after
      // the dialog.
      JOptionPane.showMessageDialog(this,"update error!");System.exit(0);
    }
    System.out.println(gf);
    hUpdateFile=new HttpUpdateFile(gf.getJarFile(),gf.getDownLoadUrl(),gf.getLocalPath());
    hUpdateFile.setUpdateListener(this);
    this.setTitle("update-->"+gf.getJarFile());
    curUpdateCount=-1;
    // Progress, completion and error results arrive later through actionPerformed.
    hUpdateFile.update();

  }

  /**
   *  遊戲更新事件
   * @param e ActionEvent
   */
  public void actionPerformed(ActionEvent e)
  {
    //------------------------------錯誤事件------------------------------------
    if (e.getActionCommand().equals(HttpUpdateFile.ACTION_UPDATEERROR))
    {
      JOptionPane.showMessageDialog(this,"更新出錯！請聯系開發商！或重試！");
      System.exit(0);
    }
    //-------------------------更新事件-----------------------------------------
    if (e.getActionCommand().equals(HttpUpdateFile.ACTION_UPDATEGROW))
    {
      // The progress value travels in the event's ID rather than in a separate field.
      jProgressBar1.setValue(e.getID());
      return;
    }
    //---------------------------無遠程檔案，使用本地檔案------------------------------------
    if (e.getActionCommand().equals(HttpUpdateFile.ACTION_UPDATE_NOFAR_HASLOCAL))
    {
        // A local copy exists but the remote file does not, so the remaining downloads are skipped
        // and the game starts from local files.
        this.setTitle("没有远程文件！开始进入程序....");
        //于此現在執行遊戲程序
        Thread t=new Start(this);
        t.start();
        return;
    }
    //------------------------------更新完成事件-------------------------------------
    if (e.getActionCommand().equals(HttpUpdateFile.ACTION_UPDATECOMPLETE))
    {

      // After the main jar completes, -1 becomes 0 and list entry 0 is fetched; with a two-entry
      // list, the third completion brings the count to 2 and takes the launch branch.
      curUpdateCount++;
      jProgressBar1.setValue(100);
      if (curUpdateCount<gf.getAllDownLoadFiles().size()){ //更新下一個遊戲代碼資料
        String filename=gf.getAllDownLoadFiles().get(curUpdateCount).toString();
        // Each file gets a fresh HttpUpdateFile with the same URL and local path; only the file
        // name changes.
        hUpdateFile=new HttpUpdateFile(filename,gf.getDownLoadUrl(),gf.getLocalPath());
        this.setTitle("update-->"+filename);
        hUpdateFile.setUpdateListener(this);
        hUpdateFile.update();
      }
      else{
              this.setTitle("文件更新完成！");
                jProgressBar1.setValue(100);
              //于此現在執行遊戲程序
              this.setTitle("運行程式....");
              Thread t=new Start(this);
              t.start();
          }

    }
  }
  //-------------------------------遊戲開始運行--------------------------------------
  static class Start extends Thread{
    private final EnterGame owner;
    Start(EnterGame owner){
      this.owner=owner;
    }
    public void run(){
        owner.enterGame();
        owner.setVisible(false);
    }
  }


  /**
   * 進入遊戲
   */
  public void enterGame(){
    URL[] us=null;
    String gamePath= new File(gf.getLocalPath()+"/"+gf.getJarFile()).getAbsolutePath();

    try
    {
      us=new URL[]{new URL("file://"+gamePath)};

    }
    catch (MalformedURLException ex)
    {
      ex.printStackTrace();
    }
    System.out.println("us:"+us[0]);
    
    // The parent is this class's loader, so lookups go to the launcher's classpath first and the
    // game jar can see launcher classes.
    ClassLoader loader=new URLClassLoader(us,getClass().getClassLoader());
    Class c;
    Object obj;
    try
    {
      System.out.println("mainClass:"+gf.getMainClass());
      c = loader.loadClass(gf.getMainClass());
      // The game starts through its no-argument constructor; no main method is called.
      obj = c.newInstance();
        System.out.println("obj:"+obj);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // Any failure to load or construct the class shows the error text and ends the process.
      JOptionPane.showConfirmDialog(null,"程序执行出错，请联系经销商！\n"+ex.toString());
      System.exit(0);
    }
  }



 /**
  * Centers c using its current size, clamped to the screen so the location is never negative.
  * Example: a 350x90 frame on a 1920x1080 screen lands at (785, 495).
  */
 public static void SetScreenCenter(Component c)
 {
   Dimension screenSize = Toolkit.getDefaultToolkit().
       getScreenSize();
   Dimension frameSize = new Dimension(c.getWidth(), c.getHeight());
   if (frameSize.height > screenSize.height)
   {
     frameSize.height = screenSize.height;
   }
   if (frameSize.width > screenSize.width)
   {
     frameSize.width = screenSize.width;
   }
   c.setLocation( (screenSize.width - frameSize.width) / 2,
                 (screenSize.height - frameSize.height) / 2);
 }



}
