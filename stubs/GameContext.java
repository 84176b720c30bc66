// Stand-in for the billing module, which is not rebuilt: it asks nobody and
// always answers "not paid" (resultCode -1), so the game shows pauseText.
public class GameContext {
    public static String title = "购买";
    public static String scrollText = "本版不含计费";
    public static String helpText = "本版不含计费。";
    public static String pauseText = "未付费：本版不含计费。";
    public static String exitText = "已取消。";
    // 2 lets the help page be left with the right soft key.
    public static int Sprite = 2;

    // The game calls start(1) to buy and start(0) to confirm; both are refused.
    public void start(int mode) {
        GameScreen.resultCode = -1;
    }

    // Forgets the answer.
    public void reset() {
        GameScreen.resultCode = 999;
    }
}
