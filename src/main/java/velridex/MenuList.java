/*
 * Builds the main menu as an exclusive-choice list of five entries with OK, help and exit
 * commands, and acts as its own command listener. OK opens a newly created canvas chosen by the
 * selected index, help shows an info alert, and exit calls VelriDexMidlet.quit(). The constructor
 * stores itself in menuScreen so other screens can return here.
 */
package velridex;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MenuList extends List implements CommandListener {
    /**
     * Shared handle that other screens use to come back to the menu; it stays null until a
     * MenuList has been constructed.
     */
    static Displayable menuScreen = null;
    private static final String[] menuItems = {"Sv\u00edtilna", "Pozi\u010dn\u00ed sv\u011btlo",
                                               "Pohotovost", "Sign\u00e1l SOS",
                                               "Sign\u00e1l BLESK"};
    Alert infoAlert;

    public MenuList() {
      super("VelriDex", Choice.EXCLUSIVE, menuItems, null);
      try {
        jbInit();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      // Assigned after the try block, so it is set even if jbInit throws.
      menuScreen=this;
    }

    private void jbInit() throws Exception {
      infoAlert = new Alert("");
      infoAlert.setTitle("Informace...");
      // The memory figures are read once, at construction, so the alert shows those values rather
      // than live ones.
      infoAlert.setString("VelriDex (c) 2005 Pat Doe\nhttp://lightapp.example\n\nMemoria total : "+Runtime.getRuntime().totalMemory()+" bytes\nMemoria libre : "+Runtime.getRuntime().freeMemory()+" bytes");
      infoAlert.setType(AlertType.INFO);
      infoAlert.setTimeout(Alert.FOREVER);

      this.setCommandListener(this);
      this.addCommand(new Command("Souhlas", Command.OK, 1));
      this.addCommand(new Command("Informace", Command.HELP, 1));
      this.addCommand(new Command("Konec", Command.EXIT, 1));
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.EXIT)
            VelriDexMidlet.quit();
        // Passing this as the next screen makes the display return to the menu once the user
        // dismisses the alert, which has no timeout.
        if (c.getCommandType() == Command.HELP)
            Display.getDisplay(VelriDexMidlet.midlet).setCurrent(infoAlert,this);
        if (c.getCommandType() == Command.OK) {
            // Indices follow the order of menuItems, and each OK builds a fresh canvas; an index
            // outside 0 to 4 does nothing.
            switch (this.getSelectedIndex()) {
              case 0:
                FlashlightCanvas fc = new FlashlightCanvas();
                Display.getDisplay(VelriDexMidlet.midlet).setCurrent(fc);
                break;
              case 1:
                PositionLightCanvas plc = new PositionLightCanvas();
                Display.getDisplay(VelriDexMidlet.midlet).setCurrent(plc);
                break;
              case 2:
                StandbyCanvas sc = new StandbyCanvas();
                Display.getDisplay(VelriDexMidlet.midlet).setCurrent(sc);
                break;
              case 3:
                SosCanvas soc = new SosCanvas();
                Display.getDisplay(VelriDexMidlet.midlet).setCurrent(soc);
                break;
              case 4:
                FlashCanvas flc = new FlashCanvas();
                Display.getDisplay(VelriDexMidlet.midlet).setCurrent(flc);
                break;
            }
        }
    }
}
