package boot;

/**
 * Sends the payment SMS of screen 5 to the descriptor's Number with its Code.
 */
public final class Task implements Runnable
{
    /**
     * Both values are looked up in the descriptor each time the task runs.
     */
    public final void run()
    {
        GameMenu.sendSms(CarM.instance.getAppProperty("Number"), CarM.instance.getAppProperty("Code"));
    }
}
