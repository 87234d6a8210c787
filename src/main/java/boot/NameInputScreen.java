/*
 * Shows one shared text-entry form for a login name, phone number or password. It checks the typed
 * text on Ok and stores it in the GameMenu field picked by the mode. show builds the screen on
 * first use, then resets its label, text and input constraints, rebuilds the form and switches the
 * display to it. commandAction returns to CarM.canvas on No, or on Ok only if every character
 * passes the check. The field, the form and the mode are static, so the latest show call decides
 * which field gets the result.
 */
package boot;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameInputScreen extends TextField implements CommandListener
{

    public NameInputScreen()
    {
        // The field holds at most 15 characters and starts with an empty label and text.
        super("", "", 15, TextField.ANY);
        inputForm = new Form("Input form");
        inputForm.setCommandListener(this);
        inputForm.addCommand(cancelCommand);
        inputForm.addCommand(okCommand);
        // show creates the screen only through this constructor and then works through instance,
        // so it must be assigned here.
        instance = this;
        inputForm.append(instance);
        inputForm.append(BitmapText.decodeText(BitmapText.getText(hintTexts[inputMode])));
    }

    public static void show(String ctx, String text, int mode)
    {
        if(instance == null)
            new NameInputScreen();
        instance.setString(text);
        // The form is cleared before re-appending so the field and hint appear once. mode indexes
        // hintTexts, so only 0..2 are valid.
        inputForm.deleteAll();
        instance.setLabel(ctx);
        // Mode 0 allows any text and mode 1 a phone number; any other value masks the input as a
        // password.
        instance.setConstraints(mode == 0 ? TextField.ANY : mode == 1 ? TextField.PHONENUMBER : TextField.PASSWORD);
        inputMode = mode;
        inputForm.append(instance);
        inputForm.append(BitmapText.decodeText(BitmapText.getText(hintTexts[mode])));
        CarM.display.setCurrent(inputForm);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // No goes back to the canvas without storing anything and without turning full-screen mode
        // back on.
        if(command == cancelCommand)
            CarM.display.setCurrent(CarM.canvas);
        if(command == okCommand)
        {
            String s = new String(getString());
            boolean isValid = true;
            // Each character is lowercased before the test, so "Ab_1" passes and "a b" fails on
            // the space. An empty string passes and stores an empty value. On failure nothing is
            // stored and the form stays on screen.
            for(int i = 0; i < s.length(); i++)
            {
                char c1 = s.toLowerCase().charAt(i);
                if((c1 >= 'a' && c1 <= 'z' || c1 >= '0' && c1 <= '9' || c1 == '+' || c1 == '_') == false)
                {
                    isValid = false;
                    break;
                }
            }

            if(isValid)
            {
                // inputMode, set by the last show call, picks the GameMenu field that receives the
                // text.
                switch(inputMode)
                {
                default:
                    break;

                case 0:
                    GameMenu.loginName = getString();
                    break;

                case 1:
                    GameMenu.phoneNumber = getString();
                    break;

                case 2:
                    GameMenu.password = getString();
                    break;
                }
                CarM.display.setCurrent(CarM.canvas);
                // Full-screen mode is turned back on only after the canvas is current again.
                CarM.canvas.setFullScreenMode(true);
            }
        }
    }

    private static int inputMode = 0;
    private static Form inputForm = null;
    private static NameInputScreen instance = null;
    private static Command cancelCommand = new Command("No", Command.BACK, 1);
    private static Command okCommand = new Command("Ok", Command.OK, 0);
    /**
     * One BitmapText id per mode, naming the hint drawn under the field.
     */
    private static int hintTexts[] = {62, 63, 63};

}
