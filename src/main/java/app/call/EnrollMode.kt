package app.call

/** 등록 화면에서 고른 방식: 초대 코드, 관리자 설정, 초대 링크. */
enum class EnrollMode { INVITE, ADMIN, LINK }
