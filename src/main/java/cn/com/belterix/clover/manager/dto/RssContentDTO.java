/*
 * Wraps one channel's items; getList gives null when the reply had none.
 */
package cn.com.belterix.clover.manager.dto;

import java.util.List;

/**
 * The items of one RSS channel.
 */
public class RssContentDTO {

    private List<RssListDTO> list;

    public List<RssListDTO> getList() {
        return list;
    }
}
