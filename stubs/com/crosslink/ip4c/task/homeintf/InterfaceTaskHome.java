// Stand-in for the ip4c task platform's task registry.
package com.crosslink.ip4c.task.homeintf;

import com.crosslink.ip4c.task.entity.TaskEntity;

public interface InterfaceTaskHome {
    boolean register(TaskEntity task) throws Exception;

    boolean batchRegister(TaskEntity[] tasks) throws Exception;
}
