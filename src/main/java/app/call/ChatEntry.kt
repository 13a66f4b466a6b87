package app.call

/** 명단(roster)의 멤버 한 명이다. [nickname]은 이 폰에서 부르는 이름, [group]은 친구 가족이면 그 가족 이름이다. */
data class ChatEntry(
    @JvmField val memberId: String,
    @JvmField val name: String,
    @JvmField val photoKey: String,
    @JvmField val nickname: String,
    @JvmField val group: String,
) {
    /** 이 폰에서 보일 이름: 부르는 이름이 있으면 그것, 없으면 원래 이름. */
    fun displayName(): String = nickname.ifEmpty { name }
}
