package demo;

/** A tiny program to trace: each checkout is one entry call, so one trace file. */
public class Main {
	public static void main(String[] args) {
		Main shop = new Main();
		shop.checkout(new int[] { 3, 5, 8 });
		shop.checkout(new int[] { 2 });
	}

	public int checkout(int[] prices) {
		int total = 0;
		for (int i = 0; i < prices.length; i++) {
			total += tax(prices[i]);
		}
		return total;
	}

	int tax(int price) {
		return price + price / 5;
	}
}
