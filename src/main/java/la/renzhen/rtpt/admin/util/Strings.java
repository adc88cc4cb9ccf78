package la.renzhen.rtpt.admin.util;

public class Strings {

  /**
   * Null or whitespace-only input gives defaultValue; any other value is returned untrimmed.
   */
  public static String empty(String value, String defaultValue) {
    if (value != null && !"".equals(value.trim())) {
      return value;
    }
    return defaultValue;
  }

  /**
   * Null becomes "", and any other value is trimmed.
   */
  public static String empty(String value) {
    if (value == null) {
      return "";
    }

    return value.trim();
  }
  /**
   * 截取字符串
   *
   * @param source 要截取的字符串, null 或空返回""
   * @param startIndex 起始位置(包含), 大于 length-1 返回""
   * @param endIndex 结束位置(不包含), 0 或大于 length 时按 length-1, 负数按 length+endIndex
   * @return 截取结果, startIndex &gt;= endIndex 时返回""
   */
  public static String sub(String source, int startIndex, int endIndex) {

    if (source == null || "".equals(source)) {
      return "";
    }

    int length = source.length();
    if (startIndex > (length - 1)) {
      return "";
    }
    // "abcdef" with 1 and -2 gives endIndex 6-2=4, so the result is "bcd".
    if (endIndex == 0 || endIndex > length) {
      endIndex = length - 1;
    } else if (endIndex < 0) {
      endIndex = length + endIndex;
    }

    if (startIndex >= endIndex) {
      return "";
    }
    return source.substring(startIndex, endIndex);
  }
}
