/**
 * Constant integer tables that implementing classes, such as ScriptEvent, inherit as fields.
 */
public interface EventConfig {
	int[] slowPercents = { 60, 55, 50, 45, 40 };
	int[] slowTimes = {3000, 3000, 3500, 3500, 4000};
	int[] spellPrices = {10, 50};
	int[] secondaryCodes = {1, 6};
}
