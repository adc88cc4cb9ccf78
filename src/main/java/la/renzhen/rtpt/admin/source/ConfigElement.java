/*
 * Holds one configuration entry: a key and its value in one environment, with a creation time and
 * a note.
 */
package la.renzhen.rtpt.admin.source;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 配置元素：某个环境下的一个配置项
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigElement {
    String key;
    String value;
    String environment;
    Date createTime;
    String info;
}
