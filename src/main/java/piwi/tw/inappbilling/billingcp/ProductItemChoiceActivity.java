/*
 * Lists purchasable items passed as a JSON array in the "result" extra, showing each as its name
 * and price. Choosing an item opens WebViewActivity on its payment page. That URL is the billing
 * URL from ContentSetting, plus the saved user fields added by userDataUrl and the item's id. If
 * the extra cannot be read, the error goes to InAppBillingException.process and the list is never
 * filled.
 */
package piwi.tw.inappbilling.billingcp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;

import piwi.tw.inappbilling.util.ResourceUtil;
import piwi.tw.inappbilling.util.WebViewActivity;
import piwi.tw.inappbilling.util.exception.InAppBillingException;
import piwi.tw.inappbilling.util.urlcontent.ContentSetting;

//MyCard 品項選擇: 列出品項, 選擇後開啟付款網頁
public class ProductItemChoiceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "activity_product_item_choice"));

		final JSONArray items;
		// names and items share positions, so a list position indexes straight back into items.
		// For example, {"name":"100","price":"150"} shows as "100  150", with two spaces.
		var names = new ArrayList<String>();
		try {
			items = new JSONArray(getIntent().getStringExtra("result"));
			for (int i = 0; i < items.length(); i++) {
				var item = items.getJSONObject(i);
				names.add(item.getString("name") + "  " + item.getString("price"));
			}
		} catch (Exception e) {
			InAppBillingException.process(this, "ProductItemChoiceActivity", e.getLocalizedMessage());
			return;
		}

		var activity = this;
		var list = (ListView) findViewById(ResourceUtil.getId(this, "productItemList"));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// optJSONObject and optString give an empty id instead of throwing when the entry
				// has none.
				var url = WebViewActivity.userDataUrl(activity, ContentSetting.createInstance().getToMycardBillingUrl())
						.appendQueryParameter("id", items.optJSONObject(position).optString("id"));
				var intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("url", url.toString());
				startActivity(intent);
			}
		});
	}
}
