package cz.dorvaria.game;

/**
 * The menus load "<package>.GameSpecificSetup", a subclass of this, by name to learn how lessons
 * are unlocked.
 */
public abstract class GameSpecificSetupBase {

	public enum GameRegime {
		/** Locked lessons are unlocked by an in-app purchase. */
		DEMO,
		/** Every lesson is open. */
		FULL,
		/** Locked lessons are unlocked by a licence from the remote API. */
		PMQ_LICENSING,
		/** The game may not run. */
		FORBIDDEN
	}

	public abstract GameRegime getGameRegime();

	public abstract String getGameUnlockProductName();

	public abstract String getBase64EncodedPublicKey();
}
