package cz.dorvaria.game;

/**
 * One answered question of a game: result 0 is right at the first try, 1 wrong.
 */
public class UserAnswer {

	public String question;
	public String answer;
	public int time;
	public int result;

	public UserAnswer(String question, String answer, int time) {
		this.question = question;
		this.answer = answer;
		this.time = time;
	}

	public boolean isCorrect() {
		return result == 0;
	}
}
