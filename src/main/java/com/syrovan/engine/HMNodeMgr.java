/*
 * Builds two lists of node IDs from HMEngine and walks one of them with a wrapping cursor. refresh
 * clears both lists and cursors, then fills them in getNodeList. Every node goes into the all-node
 * list, while the online list gets online single channel nodes and the children of online DVS
 * nodes. The set methods place the cursors, and the previous and next calls need a filled online
 * list.
 */
package com.syrovan.engine;

import java.util.ArrayList;
import java.util.List;

public class HMNodeMgr {
    // 所有节点
    private List<Integer> mAllNodeList = new ArrayList<Integer>();
    private int mAllNodeIndex = 0;

    // 在线节点
    private List<Integer> mOnlineNodeList = new ArrayList<Integer>();
    private int mOnlineNodeIndex = 0;

    /**
     * Clearing first is needed because getNodeList only appends; calling it twice without clearing
     * would list each node twice.
     */
    public void refresh() {
        mAllNodeIndex = 0;
        mAllNodeList.clear();
        mOnlineNodeIndex = 0;
        mOnlineNodeList.clear();
        getNodeList();
    }

    // 在线节点
    public void setOnlineNodeIndex(int nodeId, int channelNodeId) {
        // Falls back to the channel node ID when nodeId is absent; if neither is found, the index
        // stays -1.
        mOnlineNodeIndex = mOnlineNodeList.indexOf(nodeId);
        if (mOnlineNodeIndex == -1)
            mOnlineNodeIndex = mOnlineNodeList.indexOf(channelNodeId);
    }

    public int getOnlineNodeIndex() {
        return mOnlineNodeIndex;
    }

    public int getOnlineNodeCount() {
        return mOnlineNodeList.size();
    }

    public int getPreOnlineNode() {
        // Wraps around: with three nodes, index 0 moves to 2, as does -1 (no node found). The
        // list must not be empty, or get throws.
        if (mOnlineNodeIndex <= 0)
            mOnlineNodeIndex = mOnlineNodeList.size() - 1;
        else
            mOnlineNodeIndex--;
        return mOnlineNodeList.get(mOnlineNodeIndex);
    }

    public int getNextOnlineNode() {
        // From the last index it wraps to 0. From -1 it also lands on 0, since -1 is never the
        // last index of a nonempty list; with three nodes, -1 goes to 0.
        if (mOnlineNodeIndex == mOnlineNodeList.size() - 1)
            mOnlineNodeIndex = 0;
        else
            mOnlineNodeIndex++;
        return mOnlineNodeList.get(mOnlineNodeIndex);
    }

    // 所有节点
    public void setAllNodeIndex(int nodeId) {
        // Stores -1 when nodeId is not in the list.
        mAllNodeIndex = mAllNodeList.indexOf(nodeId);
    }

    public int getAllNodeIndex() {
        return mAllNodeIndex;
    }

    public int getAllNodeCount() {
        return mAllNodeList.size();
    }

    /**
     * 获取节点列表
     */
    private void getNodeList() {
        int count = HMEngine.getEngine().hm_getAllDeviceCount();
        for (int i = 0; i < count; i++) {
            int nodeId = HMEngine.getEngine().hm_getAllDeviceAt(i);
            // 获取所有设备
            mAllNodeList.add(nodeId);
            // 获取在线设备
            if (HMEngine.getEngine().hm_isOnline(nodeId)) {
                int nodeType = HMEngine.getEngine().hm_getNodeType(nodeId);
                // 2: DVS节点, 1: 单通道设备
                if (nodeType == 2) {
                    onDVSFound(nodeId);
                } else if (nodeType == 1) {
                    mOnlineNodeList.add(nodeId);
                }
            }
        }
    }

    /**
     * DVS节点
     */
    private void onDVSFound(int DVSId) {
        // Children are added without checking whether each one is online.
        int childrenCount = HMEngine.getEngine().hm_getChildrenCount(DVSId);
        for (int i = 0; i < childrenCount; i++) {
            int nodeId = HMEngine.getEngine().hm_getChildAt(DVSId, i);
            mOnlineNodeList.add(nodeId);
        }
    }
}
