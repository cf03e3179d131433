package cz.dorvaria.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * One lesson of the game definition and its cards. score holds the best stars earned, which the
 * menus read from their preferences.
 */
public class Lesson {

	private static final Random sRandom = new Random();

	public int id;
	public String name;
	public String description;
	public String picture;
	public String sound;
	public boolean locked;
	public int score;
	public boolean irregular_verbs;

	private final List<Card> mCards = new ArrayList<Card>();

	void addCard(Card card) {
		mCards.add(card);
	}

	public int getCardCount() {
		return mCards.size();
	}

	public Card getCard(int idx) {
		return mCards.get(idx);
	}

	/**
	 * n card indices: idx at a random place among n-1 other cards of the lesson, each once.
	 */
	public List<Integer> getRandomCards(int n, int idx) {
		List<Integer> others = new ArrayList<Integer>();
		for (int i = 0; i < mCards.size(); i++) {
			if (i != idx)
				others.add(i);
		}
		Collections.shuffle(others, sRandom);
		List<Integer> cards = new ArrayList<Integer>(others.subList(0, n - 1));
		cards.add(sRandom.nextInt(n), idx);
		return cards;
	}

	/**
	 * The index of the card whose English name, English past form or Czech name is the given
	 * question text. Throws IllegalArgumentException where no card has it.
	 */
	public int getCardIdxByName(String name) {
		for (int i = 0; i < mCards.size(); i++) {
			Card card = mCards.get(i);
			if (name.equals(card.name_en) || name.equals(card.name_en_past) || name.equals(card.name_cs))
				return i;
		}
		throw new IllegalArgumentException("No card " + name + " in lesson " + id);
	}
}
