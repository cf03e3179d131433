package cz.dorvaria.game;

/**
 * This build sells its locked lessons as the "game_unlock" product. It has no key: nothing here
 * verifies one.
 */
public class GameSpecificSetup extends GameSpecificSetupBase {

	@Override
	public GameRegime getGameRegime() {
		return GameRegime.DEMO;
	}

	@Override
	public String getGameUnlockProductName() {
		return "game_unlock";
	}

	@Override
	public String getBase64EncodedPublicKey() {
		return "";
	}
}
