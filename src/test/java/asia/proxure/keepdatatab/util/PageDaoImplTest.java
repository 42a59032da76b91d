/*
 * Checks the list pager. 120 items at 50 a page give 3 pages of 50, 50 and 20, and moving before
 * page 1 or past page 3 leaves the page unchanged.
 */
package asia.proxure.keepdatatab.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PageDaoImplTest {

	/** 50 a page from page 1, bounded moves, and the list read by reference. */
	@Test
	public void pagesOfFifty() {
		List<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < 120; i++) {
			items.add(i);
		}
		PageDaoImpl pageDao = new PageDaoImpl(items, 50);
		assertEquals(3, pageDao.getPageNum());
		assertEquals(1, pageDao.getCurrentPage());
		pageDao.prePage();
		assertEquals(1, pageDao.getCurrentPage());
		pageDao.lastPage();
		assertEquals(20, pageDao.getCurrentList().size());
		pageDao.nextPage();
		assertEquals(3, pageDao.getCurrentPage());

		pageDao.gotoPage(2);
		// After gotoPage(2), reversing the list changes the page's first item to index 50 of the
		// reversed list: 119 − 50 = 69. So pages are cut from the caller's list at the time they
		// are read.
		Collections.reverse(items);
		assertEquals(69, pageDao.getCurrentList().get(0));

		pageDao.initList(items.subList(0, 10));
		assertEquals(1, pageDao.getCurrentPage());
		assertEquals(1, pageDao.getPageNum());
	}
}
