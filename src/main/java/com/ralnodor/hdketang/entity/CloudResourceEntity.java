package com.ralnodor.hdketang.entity;

import java.io.Serializable;

/**
 * Serializable record of a cloud resource; every field is a nullable string.
 */
public class CloudResourceEntity implements Serializable {
	  /**
	   * Changing this breaks reading instances serialized earlier.
	   */
	  private static final long serialVersionUID = 1L;
	  
	  public String uploaderName;//上传者名字;
	  
	  public String linkType;//文件链接类型;
	  
	  public String rtypecode;//文件资源类型编码
	  
	  public String storetypenum;//连接类型数字;
	  
	  public String typeIcon;//文件类型图标;
	  
	  public String storetype;//链接类型;
	  
	  public String playurl;//可播放地址
	  
	  public String rcode;//资源ID
	  
	  public String seenum;//查看人次
	  
	  public String fcode;//文件ID
	  
	  public String rhashcode;//文件哈希码
	  
	  public String parentfcode;//父文件ID
	  
	  public String filetype;//文件类型
	  
	  public String rformat;//文件后缀名
	  
	  public String filenamewithtype;//带后缀名的文件名称
	  
	  public String createtime;//创建日期
	  
	  public String filename;//文件名
	  
	  public String info;
	  
	  public String extraCode;
	}
