package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Builds the purchase order from the MIDlet's application properties: Order-Number is where the
 * message goes, Order-Mode the purchase mode (0: an item takes several messages), Order-Url the
 * page opened from the main menu. Without Order-Number no order is built.
 */
public final class ReportBuilder
{

	public byte mode;
	private String number;
	private String url;

	public ReportBuilder(MIDlet app)
	{
		number = app.getAppProperty("Order-Number");
		url = app.getAppProperty("Order-Url");
		String value = app.getAppProperty("Order-Mode");
		// A missing Order-Mode means mode 0. A value that is not a byte number throws
		// NumberFormatException and fails the constructor.
		mode = value == null ? 0 : Byte.parseByte(value.trim());
	}

	/** Returns {text, number}: the text names the item, its price code and how many messages it takes. */
	public final String[] buildOrder(int count, int price, int item)
	{
		if(number == null)
			return null;
		// The field order is item, price, count: count 3, price 2 and item 6 give "ORDER 6 2 3".
		return new String[] {"ORDER " + item + " " + price + " " + count, number.trim()};
	}

	public final String getTitle()
	{
		return url;
	}
}
