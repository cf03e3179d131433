package cz.dorvaria.game;

/**
 * A card: its picture, the Czech name, the English word in both tenses written "word [transcript]",
 * and their sounds. A sound that the card doesn't have is null.
 */
public class Card {

	public String name_cs;
	public String name_en;
	public String name_en_past;
	public String picture;

	private final String mSound;
	private final String mSoundPast;
	private final String mSoundIdentify;

	public Card(String name_cs, String name_en, String name_en_past, String picture,
			String sound, String soundPast, String soundIdentify) {
		this.name_cs = name_cs;
		this.name_en = name_en;
		this.name_en_past = name_en_past;
		this.picture = picture;
		mSound = sound;
		mSoundPast = soundPast;
		mSoundIdentify = soundIdentify;
	}

	/** In identify mode the Czech name, otherwise the English word of the tense. */
	public String getLabel(boolean identify, boolean past) {
		return identify ? name_cs : past ? name_en_past : name_en;
	}

	/** In identify mode the identify sound, otherwise the English sound of the tense. */
	public String getSound(boolean identify, boolean past) {
		return identify ? mSoundIdentify : past ? mSoundPast : mSound;
	}
}
