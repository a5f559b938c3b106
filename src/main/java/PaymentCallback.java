public final class PaymentCallback {

	private GameView profile;
	private Hero session;
	public PaymentCallback(GameView profile,Hero session) {
		this.profile = profile;
		this.session = session;
	}

	public final void onPaymentResult(boolean success) {
		if (success) {
			System.out.println("callback-----\u652f\u4ed8\u6210\u529f");

			session.purchases[session.selectedItem][0] = session.purchases[session.selectedItem][1];

			session.payState = 3;

			switch (session.selectedItem) {
			case 1:
				session.unlockItem(21, false);
				break;
			case 2:
				session.unlockItem(26, false);
				break;
			case 3:
				session.unlockItem(31, false);
				break;
			case 4:
				session.unlockItem(21, false);
				session.unlockItem(26, false);
				session.unlockItem(31, false);
				break;
			case 5:
				profile.world.flags[4] = 1;
				break;
			case 6:
				profile.world.flags[5] = 1;
				break;
			case 7:
				profile.world.flags[6] = 1;
				break;
			case 8:
				profile.world.flags[48] += 40000;
				break;
			case 9:
				profile.world.flags[48] += 100000;
				break;
			case 10:
				session.coins += 5;
				break;
			default:
				break;

			}

			// items 5 to 7 keep their stored amount, all others are reset
			if (session.selectedItem > 0 && session.selectedItem < 5 || session.selectedItem > 7) {
				session.purchases[session.selectedItem][0] = 0;
			}
			session.refreshMenu();
		} else {
			session.payState = 2;
			System.out.println("callback-----\u672a\u5b8c\u6210\u652f\u4ed8");
		}
	}
}
