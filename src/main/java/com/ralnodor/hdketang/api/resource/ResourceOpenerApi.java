package com.ralnodor.hdketang.api.resource;

/**
 * 资源描述请求的另一个名字: contact.ResourceOpener 以此名调用 requestResource, 推荐与收藏界面以 ResourceOpener 调用。
 */
public class ResourceOpenerApi extends ResourceOpener {
}
