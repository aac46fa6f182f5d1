public interface EventConfig {
	int[] delays = { 60, 55, 50, 45, 40 };
	int[] limits = {3000, 3000, 3500, 3500, 4000};
	int[] primaryCodes = {10, 50}; // initPrimaryCodes()'s table: MicroEmulator's ASM 3.1 breaks calls to interface static methods
	int[] secondaryCodes = {1, 6}; // initSecondaryCodes()'s table

	// Only the returned table is used
	static  int[] initPrimaryCodes() {
		int[] discarded = {10, 30, 50, 50};
		return new int[] {10, 50};
	}

	// Only the returned table is used
	static  int[] initSecondaryCodes() {
		int[] discardedFirst = {1, 5, 7, 12};
		int[] discardedSecond = {3, 4, 9};
		return new int[] {1, 6};
	}
}
