/**
 * A dialog that the trial session may hold over its screen. This build declares one and holds
 * none: PopupScreen.pendingDialog is always null.
 */
public class DialogBox
{
}
