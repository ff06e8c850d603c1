/*
 * Exercises the rows built by ListAdapter on three screens: the DSTV upgrade products, the AQUA
 * documents and the ZAP products. rows waits until a ListView with the given id exists and has
 * exactly n child views, then reads each row's text, and pressRow taps the button inside one row.
 * Each test checks the row texts, presses row 1 and checks that the action used that row's item:
 * the DSTV period dialog, the AQUA document page or the ZAP product description. A login in
 * @Before precedes every test.
 */
package com.ixlanix.topupmobi.classes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlanix.topupmobi.R;
import com.ixlanix.topupmobi.TestSupport;
import com.ixlanix.topupmobi.activities.DstvActivity;
import com.ixlanix.topupmobi.activities.MzAquaActivity;
import com.ixlanix.topupmobi.activities.ZapLiveActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The lists built on ListAdapter: DSTV upgrade products, AQUA documents, ZAP products. */
@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest
{
	@Before
	public void logIn()
	{
		TestSupport.logIn("841234567", "1234");
	}

	/** Waits until the list (of that id) shows n rows, and returns their texts. */
	private static List<String> rows(Activity a, int id, int n)
	{
		// The list is looked up inside the lambda because a later page may not exist yet when
		// waiting starts.
		ListView lv = TestSupport.waitFor(n + " rows", () -> {
			ListView l = (ListView) a.findViewById(id);
			// Child views rather than adapter items are counted, because getChildAt below reads
			// only rows already laid out.
			return l != null && l.getChildCount() == n ? l : null;
		});
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < n; i++) texts.add(((TextView) lv.getChildAt(i).findViewById(R.id.tvListItemText)).getText().toString());
		return texts;
	}

	/** Presses the button of row i of the list of that id. */
	private static void pressRow(Activity a, int id, int i)
	{
		((ListView) a.findViewById(id)).getChildAt(i).findViewById(R.id.btnListItem).performClick();
	}

	@Test
	public void dstvUpgradeListRowButtonConfirmsThatProduct()
	{
		DstvActivity dstv = TestSupport.launch(DstvActivity.class, new Intent());
		((TextView) dstv.findViewById(R.id.etDstvPage1SmartcardNumber)).setText("4123456789");
		dstv.findViewById(R.id.btnDstvPage1GetInformation).performClick();
		// waitFor returns page 2's upgrade button once it exists, and that button is clicked
		// directly.
		TestSupport.<View>waitFor("page 2", () -> dstv.findViewById(R.id.btnDstvPage2UpgradeDstv)).performClick();
		assertEquals(List.of("DSTV COMPACT : 1250.00 MT", "DSTV PREMIUM : 3500.00 MT"), rows(dstv, R.id.lvDstvPage3Products, 2));
		// Clearing first lets dialogText pick up the dialog that this row press raises.
		TestSupport.clearDialogs();
		pressRow(dstv, R.id.lvDstvPage3Products, 1);
		// Called for its wait, so the dialog is showing before its list is read.
		TestSupport.dialogText();
		// Item 0 of the dialog's list shows the price of row 1, the 3500.00 PREMIUM product.
		assertEquals("1 Month : 3500.00", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
	}

	@Test
	public void aquaDocumentsRowButtonOpensThatDocument()
	{
		MzAquaActivity aqua = TestSupport.launch(MzAquaActivity.class, new Intent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // typing takes a moment: page 1 shows its keyboard after 20 ms
		((TextView) aqua.findViewById(R.id.etAquaPage1ClientNumber)).setText("12345");
		((TextView) aqua.findViewById(R.id.etAquaPage1EntityNumber)).setText("10");
		// Proceed with client 12345 and entity 10 loads the document list of page 2.
		aqua.findViewById(R.id.btnAquaPage1Proceed).performClick();
		assertEquals(List.of("2024 FACTURA - FT2024/0101 : 850.50", "2024 FACTURA - FT2024/0102 : 1200.00"), rows(aqua, R.id.lvAquaPage2Docs, 2));
		// Row 1 is the second document, FT2024/0102, which page 3 must then show.
		pressRow(aqua, R.id.lvAquaPage2Docs, 1);
		TextView doc = TestSupport.waitFor("page 3", () -> (TextView) aqua.findViewById(R.id.etAquaPage3DocNumber));
		assertEquals("DOCUMENTO - FT2024/0102", doc.getText().toString());
	}

	@Test
	public void zapProductsRowButtonPicksThatProduct()
	{
		ZapLiveActivity zap = TestSupport.launch(ZapLiveActivity.class, new Intent());
		assertEquals(List.of("ZAP MINI", "ZAP MAX", "ZAP PREMIUM"), rows(zap, R.id.lvZapLivePage1Products, 3));
		// Pressing a row picks that product without leaving the page.
		pressRow(zap, R.id.lvZapLivePage1Products, 1);
		// Each line is label, value and a newline, the last line included.
		assertEquals("CODIGO DO PRODUTO : ZAPMAX\nPRECO : 1530\nDESCRICAO DO PRODUTO : ZAP MAX\n",
				((TextView) zap.findViewById(R.id.etZapLiveProduct)).getText().toString());
	}
}
