// Stand-in for the uni-app x runtime SDK (io.dcloud.uniapp), which no registry serves: the error
// type that fail callbacks get.
package io.dcloud.uniapp

interface IUniError {
    var errSubject: String
    var errCode: Number
    var errMsg: String
}

open class UniError : IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""
}
