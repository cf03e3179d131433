package cz.dorvaria.game;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The game read from res/raw/game_definition.xml, shared by every activity. A load replaces all
 * that an earlier load held.
 */
public class GameDefinition {

	private static final GameDefinition sInstance = new GameDefinition();

	/** On until a definition turns it off; the menus read it before loading ends. */
	public boolean statisticsEnabled = true;

	/** Set by TvMenuActivity, so that other activities return to the TV menu. */
	public boolean tvLayout = false;

	private int mGameId;
	private boolean mIdentifyMode;
	private List<Lesson> mLessons = new ArrayList<Lesson>();

	public static GameDefinition getInstance() {
		return sInstance;
	}

	/**
	 * Parses the definition and reports progress from 0 to 100 to the task, one step a lesson.
	 * The lessons are swapped in only when all of them are read.
	 */
	public void loadFromXml(InputStream in, TvMenuActivity.LoadGameDefinitionBaseTask task) throws Exception {
		task.moveProgress(0);
		Element game = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		NodeList lessonNodes = game.getElementsByTagName("lesson");
		List<Lesson> lessons = new ArrayList<Lesson>();
		for (int i = 0; i < lessonNodes.getLength(); i++) {
			Element e = (Element) lessonNodes.item(i);
			Lesson lesson = new Lesson();
			lesson.id = Integer.parseInt(e.getAttribute("id"));
			lesson.name = e.getAttribute("name");
			lesson.description = e.getAttribute("description");
			lesson.picture = e.getAttribute("picture");
			lesson.sound = e.getAttribute("sound");
			lesson.locked = Boolean.parseBoolean(e.getAttribute("locked"));
			lesson.irregular_verbs = Boolean.parseBoolean(e.getAttribute("irregular_verbs"));
			NodeList cardNodes = e.getElementsByTagName("card");
			for (int j = 0; j < cardNodes.getLength(); j++) {
				Element c = (Element) cardNodes.item(j);
				lesson.addCard(new Card(attr(c, "cs"), attr(c, "en"), attr(c, "en_past"), attr(c, "picture"),
						attr(c, "sound"), attr(c, "sound_past"), attr(c, "sound_identify")));
			}
			lessons.add(lesson);
			task.moveProgress(100.0 * (i + 1) / lessonNodes.getLength());
		}
		mGameId = Integer.parseInt(game.getAttribute("id"));
		mIdentifyMode = Boolean.parseBoolean(game.getAttribute("identify"));
		statisticsEnabled = !"false".equals(game.getAttribute("statistics"));
		mLessons = lessons;
	}

	/** An attribute's value, or null where the element doesn't have it. */
	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	public int getGameId() {
		return mGameId;
	}

	public boolean isIdentifyMode() {
		return mIdentifyMode;
	}

	public int getLessonCount() {
		return mLessons.size();
	}

	public Lesson getLesson(int idx) {
		return mLessons.get(idx);
	}

	public List<Lesson> getLessons() {
		return mLessons;
	}

	/** Throws IllegalArgumentException where the definition has no lesson of that id. */
	public Lesson getLessonById(int id) {
		for (Lesson lesson : mLessons) {
			if (lesson.id == id)
				return lesson;
		}
		throw new IllegalArgumentException("No lesson with id " + id);
	}
}
