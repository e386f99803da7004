package cn.sy233.sdk.usercenter.model;

import java.util.Collections;
import java.util.List;

public class TransactionRecordParse {
    public List<TransactionRecordModel> itemList = Collections.emptyList();
}
