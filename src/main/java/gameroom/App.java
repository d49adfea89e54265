/*
 * Constructing App prints the current date in locale format, its offset from UTC in minutes, and a
 * marker line; main only constructs it.
 */
package gameroom;

import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

public class App
{

    public App()
    {
        Date d=new Date();
        System.out.println("d:"+d.toLocaleString());
        System.out.println("d:"+d.getTimezoneOffset());

        Locale l=Locale.getDefault();
        SimpleTimeZone stz=new SimpleTimeZone(8,"");

        System.out.println("inGameApp");
    }

    public static void main(String[] args){
        App app=new App();
    }
}
