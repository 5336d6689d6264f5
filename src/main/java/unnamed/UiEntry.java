/*
 * Holds display strings, an icon path and a RewardData handler for one DailyRewardPanel entry.
 */
package unnamed;

class UiEntry {
    String title;
    String text;
    String iconPath;
    String tooltip;
    String actionName;
    RewardData handler;
    // 父容器
    final DailyRewardPanel owner;

    // 初始化
    UiEntry(DailyRewardPanel owner) {
        this.owner = owner;
    }
}
