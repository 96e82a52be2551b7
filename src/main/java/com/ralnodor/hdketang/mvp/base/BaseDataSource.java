package com.ralnodor.hdketang.mvp.base;

/**
 * MVP 数据层（Model / Repository）的基础接口。各业务接口（ThemeService、MessageDataSource、
 * HwContentModel 等）继承它并声明自己的数据操作。
 */
public interface BaseDataSource {
}
