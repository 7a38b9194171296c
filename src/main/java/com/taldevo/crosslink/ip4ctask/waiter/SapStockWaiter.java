/*
 * Turns a query filter into SAP stock query criteria and returns the result of SapStockRfc. The
 * filter map holds a ConditionTree under the key filter. Each top-level leaf named MATNR, MATKL,
 * PRDHA or LGORT adds its value to the matching list in SapStockEntity, which is then passed to
 * the RFC; any failure is reported through errMsg and false.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.taldevo.crosslink.ip4ctask.entity.SapStockEntity;
import com.taldevo.crosslink.ip4ctask.homeintf.SapStockHome;
import com.taldevo.crosslink.ip4ctask.rfc.SapStockRfc;

import java.util.HashMap;
import java.util.List;

/**
 * 库存转化实现Waiter<br>
 * 
 */
public class SapStockWaiter implements SapStockHome {

	/***
	 * 将查询条件转化为SAP查询所需信息
	 */
	public boolean list(Object filter, VariantHolder<Object> list, VariantHolder<String> errMsg) throws RemoteException {
		try {
			SapStockEntity entity = new SapStockEntity();//库存查询条件实体
			//把查询条件赋值给condition变量
			ConditionTree condition = (ConditionTree) ((HashMap<?, ?>) filter).get("filter");

			//分析各个条件树节点，并赋值给RFC所需相关变量
			List<ConditionNode> nodes = condition.getNodes();
			for (int i = 0; i < nodes.size(); i++) {
				// Only direct leaf nodes are read; non-leaf nodes are skipped without looking
				// inside them.
				if (!(nodes.get(i) instanceof ConditionLeafNode)) {
					continue;
				}
				ConditionLeafNode node = (ConditionLeafNode) nodes.get(i);

				// Leaves with other names are ignored, and a repeated name adds another value to
				// the same list; for example, two MATNR leaves give a two-entry material list.
				if (node.name.equals("MATNR"))
					entity.getMatnr().add(node.getString());
				else if (node.name.equals("MATKL"))
					entity.getMatkl().add(node.getString());
				else if (node.name.equals("PRDHA"))
					entity.getPrdha().add(node.getString());
				else if (node.name.equals("LGORT"))
					entity.getLgort().add(node.getString());
			}

			// 创建RFC并进行调用
			SapStockRfc sapStock = new SapStockRfc();//SAP获取库存
			list.value = sapStock.execute(entity);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}
}
