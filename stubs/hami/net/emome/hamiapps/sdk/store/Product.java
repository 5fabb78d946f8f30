// Stand-in for the app store SDK's product.
package net.emome.hamiapps.sdk.store;

/**
 * Holds a product's six fields, fixed at construction; StoreService matches products by
 * identifier.
 */
public class Product {
	private final String identifier;
	private final int type;
	private final int locale;
	private final String title;
	private final String description;
	private final float price;

	public Product(String identifier, int type, int locale, String title, String description, float price) {
		this.identifier = identifier;
		this.type = type;
		this.locale = locale;
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getIdentifier() { return identifier; }
	public int getType() { return type; }
	public int getLocale() { return locale; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public float getPrice() { return price; }
}
