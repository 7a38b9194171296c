package com.taldevo.crosslink.common.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * <P> Title: TransferPlan </P>
 * <P>
 * Description: TransferPlan
 * </P>
 */
public interface TransferPlan extends EntityWaiter, EntityListable {

  /**
   * 生成调拨单
   *
   * @return 是否成功
   */
  @TxMode(1)
  boolean generate(Object key, Object options, VariantHolder<String> errMsg)
          throws RemoteException;


  /**
   * 获取补货辅助信息 FromWh To Wh
   *
   * @return 是否成功
   */
  @TxMode(0)
  boolean listAssisInfo(Object options, Object filter,
                        VariantHolder<Object> list, VariantHolder<String> errMsg)
          throws RemoteException;

  /**
   * 获取调出库存信息
   *
   * @return 是否成功
   */
  @TxMode(0)
  boolean refreshWarehouseInfo(Object options, VariantHolder<Object> list,
                               VariantHolder<String> errMsg) throws RemoteException;
}
