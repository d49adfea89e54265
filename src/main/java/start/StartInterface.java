/*
 * A borderless window with a status label and a progress bar, which the shared UpdateFile updates
 * directly. Its constructor starts UpdateThread at once. That thread updates the main jar, then
 * points the same UpdateFile at the resource jar and updates it. When both are available,
 * createGame loads StartGame.mainClass from gamePath in a new URLClassLoader, constructs it, and
 * hides the window. gamePath is read from uf.getFilePath() right after uf is switched to the
 * resource file.
 */
package start;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public class StartInterface extends JWindow implements ActionListener{
    UpdateFile uf;
    JProgressBar jpb;
    JLabel jlbInfo;
    String gamePath;
    public StartInterface(UpdateFile uf) {
        this.uf=uf;
        ini();
        // The thread starts itself in its constructor, so updating begins before StartGame calls
        // setVisible.
        new UpdateThread(this);
    }


    private void ini(){
        this.setSize(400,30);
        getContentPane().setLayout(new BorderLayout());
        jlbInfo=new JLabel("檢查更新最新版本。。。");
        jlbInfo.setSize(getSize());
        getContentPane().add(jlbInfo);
        jpb=new JProgressBar();
        jpb.setBorderPainted(true);

        getContentPane().add(jpb);
        uf.setProgressBar(jpb);
        SetScreenCenter(this);
    }
    /**
     * Resolves a resource name through this class's loader; the result is null when nothing
     * matches.
     */
    public URL getURL(String url) {
        return getClass().getClassLoader().getResource(url);
    }
    /**
     * Any action delivered here ends the process.
     */
    public void actionPerformed(ActionEvent e) {
          System.exit(0);

    }
    public static void SetScreenCenter(Component c) {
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
       c.setLocation((screenSize.width - frameSize.width) / 2,
                     (screenSize.height - frameSize.height) / 2);
    }
    /**
     * 產生遊戲
     */
    private void createGame(){
        jlbInfo.setText("啟動遊戲...");
        load();
        setVisible(false);
    }
    /**
     * Failures here are only printed; createGame still hides the window afterwards.
     */
    private void load() {
        URL[] us = null;
        try {
          us = new URL[] {
              new URL("file://" + gamePath)};

        }
        catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        System.out.println("us:" + us[0]);
    
        // The parent is this class's loader, so lookups are delegated there first.
        ClassLoader loader = new URLClassLoader(us, getClass().getClassLoader());
        Class c;
        Object obj;
        try {
          c = loader.loadClass(StartGame.mainClass);
          obj = c.newInstance();
            System.out.println("obj:" + obj);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    static class UpdateThread extends Thread
    {
        private final StartInterface owner;

        public UpdateThread (StartInterface owner)
        {
            this.owner  = owner; 
            this.start();
        }
        public void run()
        {
            
            
            // Each stage passes if the download succeeded or an older local copy exists, so an
            // offline start can use previous files.
            if(owner.uf.update()||owner.uf.hasOldFile()){
                // The main jar stage is done; the same UpdateFile now handles the resource file.
                owner.uf.setUpdateInfo(StartGame.resourceName,StartGame.localFileDir, StartGame.farFileUrl);
                owner.gamePath=owner.uf.getFilePath();
                owner.jlbInfo.setText("更新資源。。。。");
                if(owner.uf.update()||owner.uf.hasOldFile()){
                    owner.createGame();
                    return;
                }
            }
            // Reached only when a stage had neither a fresh download nor an old copy; the check is
            // repeated before reporting and exiting.
            if(!owner.uf.hasOldFile()){
                JOptionPane.showMessageDialog(null,"文件下載失敗！請聯系經銷商！") ;
                System.exit(0);
            }
        }
    }
}
