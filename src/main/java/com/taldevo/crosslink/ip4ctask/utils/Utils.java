/*
 * Static checks of whether a partner, or the partner that owns a shop, is a BSC partner under a
 * given owner. Each method prepares its query on a NamedStatement the caller supplies, binds the
 * owner, the id and a fixed level of A, and reports whether any row comes back.
 */
package com.taldevo.crosslink.ip4ctask.utils;

import com.jalratro.econnect.db.NamedStatement;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Utils {
	public static final String SQL_SELECT_UNIT_BSC = "SELECT A.PTNR_ID FROM"
			+ " PARTNER A WHERE A.OWNER_ID = :OWNER_ID AND A.PTNR_ID = :PTNR_ID"
			+ " AND A.PCR_LVL = :PCR_LVL";

	public static final String SQL_SELECT_SHOP_BSC = "SELECT A.PTNR_ID FROM"
			+ " (PARTNER A INNER JOIN SHOP B ON (B.OWNER_ID = A.PTNR_ID)) WHERE A.OWNER_ID = :OWNER_ID AND B.SHOP_ID = :SHOP_ID"
			+ " AND A.PCR_LVL = :PCR_LVL";

	/**
	 * 判断单位是否是bsc合作商.
	 *
	 * @param st  SQL语句
	 * @param ownerId  所属方ID
	 * @param unitId
	 * @return boolean 
	 * @throws SQLException
	 */
	public static boolean unitIsBSC(NamedStatement st, BigDecimal ownerId, BigDecimal unitId) throws SQLException {
		// The caller owns st and must close it; this method closes only the ResultSet it opened.
		st.prepare(SQL_SELECT_UNIT_BSC);
		st.setBigDecimal("OWNER_ID", ownerId);
		st.setBigDecimal("PTNR_ID", unitId);
		st.setString("PCR_LVL", "A");
		ResultSet rs = st.executeQuery();
		// Only whether a row exists matters, not how many rows there are or what they contain.
		boolean find = rs.next();
		rs.close();
		return find;
	}

	/**
	 * 判断门店所属合作商是否是bsc合作商.
	 *
	 * @param st 
	 * @param ownerId
	 * @param shopId
	 * @return boolean 
	 * @throws SQLException
	 */
	public static boolean shopOwnerIsBSC(NamedStatement st, BigDecimal ownerId, BigDecimal shopId) throws SQLException {
		// Same check as unitIsBSC, but made through SHOP joined to its owning partner, so shopId
		// is a shop id, not a partner id.
		st.prepare(SQL_SELECT_SHOP_BSC);
		st.setBigDecimal("OWNER_ID", ownerId);
		st.setBigDecimal("SHOP_ID", shopId);
		st.setString("PCR_LVL", "A");
		ResultSet rs = st.executeQuery();
		boolean find = rs.next();
		rs.close();
		return find;
	}
}
