/*
 * Defines a product by id, pid, numeric type and tier.
 */
package com.evriro.iap.jobj

class OriginProduct ( // 原初数据格式，用于服务器和本地配置文件的解析
    val id: String, val pid: String, val type: Int, val tier: Int
)
