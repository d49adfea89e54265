/*
 * Forwards Cancel-button clicks to EnterGame.jbtCancel_actionPerformed, which ends the process.
 */
package gameroom.entergame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EnterGame_jbtCancel_actionAdapter implements ActionListener{
  EnterGame adaptee;

  EnterGame_jbtCancel_actionAdapter(EnterGame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.jbtCancel_actionPerformed(e);
  }
}
