/**
 * Holds the game's fixed display strings as static fields and arrays, and maps a mission index to
 * its label.
 */
public final class GameText {

	public static String startHint = "Press Center key to start game.";

	public static String missionComplete = "Mission complete !";

	public static String missionFailed = "Mission failed!";

	public static String restartPrompt = "Restart?";

	public static String quitPrompt = "Are you sure you want to quit ?";

	public static String padStartHint = "Press Center key on pad to start.";

    public static String gameTitle = "Solid Weapon 2";
    public static String[] promoLinks = { "More fun games", "www.mobilegames.example" };
    
	/**
	 * Inserts an extra entry at index 3, so About and Exit sit one index later than in mainMenu.
	 * Code that chooses by index must know which of the two arrays is shown.
	 */
	public static final String[] mainMenu = { "Start Game", "Help", "Settings" , "About" , "Exit" };
    public static final String[] mainMenuWithGames = { "Start Game", "Help", "Settings" , "Get More Games" , "About" , "Exit" };
	  
	public static final String[] pauseMenu = { "Resume", "Restart Game",
			"Help", "Settings", "Menu", "Exit" };	

	static {
		String[] helpText = { "Game Introduction", "",
				"Dr.King is working on a secret weapon that threatens all humanity. Michael, knowing his evil plan, is determined to stop him. Will Michael succeed and save Ellen confronted with the looming dangers?",
				"", "Instructions:", "", "Player should try to avoid detection and complete all the missions .", "",
				"How to play:", "", "1.Use navigation key or number keys 2 ,4 ,6 ,8 to move .",
				"2.Press Center key on pad or number 5 key to confirm.",
				"3.Press 0 key to plant and detonate the bomb." };
		String[] characterNames = { "Michael", "Ellen", "Dr.King", "zombie guard" };
	}
	  
	/**
	 * Valid ids are 0 to 5, giving "Mission 1" to "Mission 6"; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String getMissionName(byte id) {
		String names[] = { "Mission 1", "Mission 2", "Mission 3",
				"Mission 4", "Mission 5", "Mission 6" };
		return names[id];
	}
	
}
