/*
 * Builds the canvas, restores the saved position and loads the matching buffer before the canvas
 * is shown, then saves the position when the application is destroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class dischar extends MIDlet implements CommandListener 
   {
       private Display display; 
       private canv  icanvas;
       
       private Command c_menu;
   
       public dischar() 
       {
          
           display = Display.getDisplay(this);
          
           icanvas=new canv();
 
  try {
         	 
         	 // Failures are ignored, so the position stays 0 and reading starts at the file start.
         	 icanvas.LoadSettings();
  } catch (Exception e)
  {};
  icanvas.wczytajwlasciwe();
       }
       
     
       
       public void startApp() 
       {
            
           display.setCurrent(icanvas);  
           pauseApp();
           
       }
       
       public void pauseApp() 
       {
           
           
       }
       
   
       public void destroyApp(boolean unconditional) 
       {
   
 // This ends the busy-wait in canv.pentla before the position is saved.
 icanvas.wylacz=true;

				try {
					icanvas.SaveSettings();
				} catch (Exception e) {}


       }
       
           
       public void commandAction(Command c, Displayable d) {
     
        
       }
       }
