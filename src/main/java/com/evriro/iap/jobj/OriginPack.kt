/*
 * Defines a pack by id, pid prefix, top tier and item ids.
 */
package com.evriro.iap.jobj

class OriginPack constructor( // 原初数据格式，用于服务器和本地配置文件的解析
    val id: String,
    val pidPrefix: String,
    val tier: Int,
    // 都是一次性商品。
    val items: List<String>
)
